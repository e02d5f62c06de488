package id.briribex.amainex;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ikon_latar;
        public static int navy;

        private color() {
        }

        static {
            ikon_latar = 0x7f020004;
            navy = 0x7f020005;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            ic_launcher = 0x7f080000;
            ic_launcher_foreground = 0x7f080001;
            ic_launcher_round = 0x7f080002;
        }
    }

    public static final class style {
        public static int Tema;
        public static int Tema_Splash;

        private style() {
        }

        static {
            Tema = 0x7f0a0007;
            Tema_Splash = 0x7f0a0008;
        }
    }
}
