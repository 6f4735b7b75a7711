package com.unity3d.player.reslib;

public final class R {
    private R() {}

    public final static class color {
        private color () {}


        public static int articlecolor=0x7f05001d;
        public static int blue=0x7f050023;
        public static int blueback=0x7f050024;
        public static int cachecolor=0x7f050031;
        public static int title=0x7f0500f6;
        public static int gold=0x7f050081;
        public static int gray=0x7f050082;
        public static int orange=0x7f0500dd;
        public static int black=0x7f050022;
        public static int white=0x7f0500fa;
        public static int transparent=0x7f0500f9;
    }

    public final static class drawable {
        private drawable() {}

        public static int app_icon=0x7f070055;
        public static int pns_icon=0x7f0700b8;

    }

    public final static class string {
        private string() {}

        public static int app_name=0x7f0f0029;
        public static int game_view_content_description=0x7f0f0062;

    }

    public final static class xml {
        private xml() {}

        public static int network_security_config=0x7f120002;


    }

}
