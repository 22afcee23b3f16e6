package com.prirono.pico.unityresources;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165265;
        public static final int activity_vertical_margin = 2131165266;

        private dimen() {
        }
    }

    public static final class color {
        public static final int blue = 2131099681;
        public static final int custom = 2131099700;
        public static final int white = 2131100431;

        private color() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131886118;
        public static final int hello_world = 2131886223;
        public static final int loading = 2131886252;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131951627;
        public static final int AppTheme = 2131951628;

        private style() {
        }
    }
}
