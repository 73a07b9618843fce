package com.jalriza.amazingpet.camera;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_camera = 2131427356;
        public static int activity_photo = 2131427357;
    }

    public static final class id {
        private id() {}
        public static int backButton = 2131230793;
        public static int closeButton = 2131230828;
        public static int confirmButton = 2131230830;
        public static int photoButton = 2131230984;
        public static int recordButton = 2131230997;
        public static int restartButton = 2131231001;
        public static int textureView = 2131231082;
    }

    public static final class drawable {
        private drawable() {}
        public static int circle_background = 2131165274;
        public static int close = 2131165275;
        public static int submit = 2131165412;
    }
}
