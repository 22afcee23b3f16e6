/*
 * Shows pictures by downloading the current item's URL on a worker thread, decoding it into a
 * bitmap and posting event 22 with that bitmap to the UI. setImg receives a bitmap, scales it to
 * the image view and, for items that do not repeat, starts the stop timer. Each play call tags its
 * download with a timestamp, and stop clears it, so an image that arrives after a stop or a newer
 * play is discarded.
 */
package com.prirono.bio2.greenhouse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

class PicturePlayerManager extends BasePlayerManager {

    ImageView  m_img_view = null;
    Thread m_downloadT = null;
    InputStream m_imageStream = null;
    /**
     * Volatile because play and stop write it on the caller's thread while the download thread
     * reads it.
     */
    volatile long m_lTimestamp = 0;

    public PicturePlayerManager(int msg) {
        super();
        TYPE = "PIC";
        init(msg);
    }

    @Override
    public int initPlayer() {

        return 0;
    }

    @Override
    public int releasePlayer() {

        stop();

        return 0;
    }

    @Override
    public void stop() {
        try {
            m_lTimestamp=0;
            if (null != m_downloadT) {
                if (null != m_imageStream)
                {
                    m_imageStream.close();
                }
                m_downloadT.interrupt();
            }
        }catch (Exception e){
            Log.e("PlayerManager", "Failed to stop thread"+e);
        }
    }

    @Override
    public void hidePlayView(){
        stop();
        m_img_view.setVisibility(View.GONE);
    }
    @Override
    protected void showPlayView(){
        m_img_view.setVisibility(View.VISIBLE);
    }
    /**
     * A null bitmap, which BitmapFactory returns for undecodable data, skips straight to the next
     * item. Scaling ignores the aspect ratio; if the view has not been laid out, its width or
     * height is 0, createScaledBitmap throws, and onPlayError is called.
     */
    public void setImg(Bitmap bitmap)
    {
        if (null == bitmap)
        {
            sendPlayNextMsg();
            return;
        }

        if (cur_play_item != null) {
            // 21: list item text event for the UI
            postEvent2UI(21,0,"Now show pic "+String.valueOf(m_next_media_pos));
            try {
                m_img_view.setImageBitmap(Bitmap.createScaledBitmap(bitmap, m_img_view.getWidth(), m_img_view.getHeight(), false));
            }catch (Exception e){
                onPlayError();
                return;
            }
            if (!cur_play_item.repeat) {
                setStopPlayTimer();
            }
        }
    }
    @Override
    public void play() {
        if (cur_play_item == null) {
            m_lTimestamp=0;
            return;
        }

        m_lTimestamp = new Date().getTime();
        final long lPlayStamp = m_lTimestamp;

        m_downloadT = new Thread() {
            public void run() {
                // The current item is read again on the worker thread because it may have been
                // cleared since play was called.
                if (cur_play_item == null)
                    return;
                long lTimeCopy = lPlayStamp;

                InputStream is = null;
                try {
                    URL url = new URL(cur_play_item.play_url);
                    URLConnection conn = url.openConnection();
                    is = conn.getInputStream();
                    m_imageStream = is;
                    if (null == is){
                        onPlayError();
                        return;
                    }
                    Bitmap img = BitmapFactory.decodeStream(is);
                    is.close();
                    // Drop the image if playback was stopped or restarted meanwhile; 22 sets the image on the UI
                    if (lTimeCopy == m_lTimestamp)
                        postEvent2UI(22, 0, img);
                }catch (java.lang.OutOfMemoryError e){
					Log.e("PlayerManager", "Get training cmd faild:" + e);
                    onPlayError();
                }catch (Exception e){
                    Log.e("PlayerManager", "Error occured while play pic:" + e);
                    onPlayError();
                }finally {
                    if (null != is) {
                        try { is.close(); } catch (Exception e) { }
                    }
                }

            }
        };
        m_downloadT.start();
    }


}
