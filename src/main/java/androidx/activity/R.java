package androidx.activity;

/** The R class that Android's build generates for this library from its R.txt; ids from the app's range. */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int report_drawn = 0x7f050100;
        public static int view_tree_on_back_pressed_dispatcher_owner = 0x7f050101;
    }
}
