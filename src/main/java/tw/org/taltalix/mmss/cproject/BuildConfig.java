package tw.org.taltalix.mmss.cproject;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
