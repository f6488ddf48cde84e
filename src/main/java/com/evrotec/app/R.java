package com.evrotec.app;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_stat_sentinel = 2130968582;
    }
    public static final class id {
        private id() {}
        public static int btnDiag = 2131034153;
        public static int btnManual = 2131034154;
        public static int btnOpenBot = 2131034155;
        public static int btnPermissions = 2131034156;
        public static int btnRelink = 2131034157;
        public static int btnSave = 2131034158;
        public static int btnScan = 2131034159;
        public static int etClipMin = 2131034164;
        public static int etCode = 2131034165;
        public static int etRadius = 2131034166;
        public static int etRetention = 2131034167;
        public static int etStartSpeed = 2131034168;
        public static int etStopMin = 2131034169;
        public static int spQuality = 2131034188;
        public static int swAudio = 2131034189;
        public static int swRecord = 2131034190;
        public static int tvDevice = 2131034208;
        public static int tvPairedDevice = 2131034209;
        public static int tvPairedState = 2131034210;
        public static int tvPermissions = 2131034211;
        public static int tvSaveMsg = 2131034212;
        public static int tvStatus = 2131034213;
        public static int tvStatusInfo = 2131034214;
    }
    public static final class layout {
        private layout() {}
        public static int activity_onboarding = 2131165184;
        public static int activity_setup = 2131165185;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int channel_description = 2131296266;
        public static int channel_name = 2131296267;
    }
}
