package co.garlador.garlador;

/**
 * An installed activity that takes shared GIFs, with how often and lately it was picked.
 */
class CachedPackage {
    private final String activityName;
    private final CharSequence label;
    private final String packageName;
    private final int icon;
    private volatile long frecency;

    CachedPackage(String activityName, CharSequence label, String packageName, int icon) {
        this.activityName = activityName;
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }

    /**
     * The cache key: the package name, "-", then the activity's class name.
     */
    static String key(String packageName, String className) {
        return packageName + "-" + className;
    }

    String getPackageName() {
        return packageName;
    }

    String getActivityName() {
        return activityName;
    }

    CharSequence getLabel() {
        return label;
    }

    int getIcon() {
        return icon;
    }

    long getFrecency() {
        return frecency;
    }

    void setFrecency(long frecency) {
        this.frecency = frecency;
    }

    void incrementFrecency() {
        frecency++;
    }
}
