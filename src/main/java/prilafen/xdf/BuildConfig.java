package prilafen.xdf;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
