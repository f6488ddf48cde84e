package com.pedro.library;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
        public static int aspectRatioMode = 2130771969;
        public static int isFlipHorizontal = 2130771982;
        public static int isFlipVertical = 2130771983;
    }
    public static final class id {
        private id() {}
        public static int adjust = 2131034150;
        public static int fill = 2131034170;
        public static int none = 2131034181;
    }
    public static final class styleable {
        private styleable() {}
        public static int[] OpenGlView = {2130771969, 2130771982, 2130771983};

        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;
    }
}
