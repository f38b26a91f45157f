package androidx.lifecycle.runtime;

/** The R class that Android's build generates for this library from its R.txt; ids from the app's range. */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int view_tree_lifecycle_owner = 0x7f050102;
    }
}
