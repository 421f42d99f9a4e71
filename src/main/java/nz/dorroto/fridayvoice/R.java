package nz.dorroto.fridayvoice;

/** Application resources. */
public final class R {
    public static final class drawable {
        public static int friday_portrait_bg = 2131165271;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131492892;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131558405;

        private style() {
        }
    }

    private R() {
    }
}
