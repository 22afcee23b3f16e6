package com.quasavex.hummingbirdsvc;

/**
 * Helpers of the controller service: touchpad positions and the state of a swipe in progress.
 */
public class Utils {
/**
 * The type fixes the zero point: 0 on both axes for G2_TYPE and CV1_TYPE, which share the value 0,
 * and 128 on both axes for CV2_TYPE. Any other type has no zero point.
 */
public static class Position {
    public static final int G2_TYPE = 0;
    public static final int CV1_TYPE = 0;
    
    public static final int CV2_TYPE = 1;

    // 位置值的类型,决定零点的取值
    private int type;
    public int x;
    public int y;

    public Position(int xp, int yp, int type) {
        this.x = xp;
        this.y = yp;
        this.type = type;
    }

    /**
     * This overloads rather than overrides equals(Object), and it compares only x and y, ignoring
     * type.
     */
    public boolean equals(Position o) {
    	// 判断位置值的x和y是否完全相等
        if(o.x != this.x || o.y != this.y) {
            return false;
        }

        return true;
    }

    /**
     * 根据type类型,返回当前摇杆的x和y值是否为零点
     * @return 如果type不是G2_TYPE或CV1_TYPE或CV2_TYPE,返回默认false;
     *         如果type是G2_TYPE或CV1_TYPE，x和y等于零时返回true,否则返回false
     *         如果type是CV2_TYPE，x和y都等于128时返回true,否则false
     */
    public boolean isZeroValue() {
    	if (type == G2_TYPE) {
			if(x == 0 && y == 0) {
			   return true;
			}
		} else if (type == CV2_TYPE) {
			if(x == 128 && y == 128) {
				   return true;
			}
		}
        return false;
    }

    public void reset() {
    	if (type == G2_TYPE) {
    		this.x = 0;
            this.y = 0;
		} else if (type == CV2_TYPE) {
			this.x = 128;
			this.y = 128;
		}
    }

    //将自身的x和y的值分别减去特定Position的x和y
    public Position sub(Position pos) {
    	// Returns null when the types differ, so callers must check. For example, (130,120) minus
    	// (128,128) gives (2,-8) with the same type.
    	if (type != pos.type) {
        	return null;
		} else {
			return new Position(this.x - pos.x, this.y - pos.y, this.type);
		}
    }
    
    @Override
    public String toString(){
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(" ").append(x).append(" ").append(y);
    	return sb.toString();
    }
}

    /**
     * Tracks one touch on the pad for swipe detection: where and when it went down, where it is
     * last seen and when it lifted. isVertical and isHorizontal keep the last orientation found.
     */
    public static class SwipeDataHelper {
        private final int type;
        public Position touchPosition, touchDownPosition, touchUpPosition, swipeData;
        public boolean touchClock, isVertical, isHorizontal;
        public long startTime, endTime;

        public SwipeDataHelper(int type) {
            this.type = type;
            reset();
        }

        /** Ends the touch: positions back to the zero point, no touch timed. */
        public void reset() {
            touchPosition = new Position(0, 0, type);
            touchPosition.reset();
            touchDownPosition = touchUpPosition = swipeData = touchPosition;
            touchClock = false;
            startTime = endTime = 0;
        }
    }
}
