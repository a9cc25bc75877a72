/*
 * A plain mutable holder; AppLog shares one instance, so setLevel takes effect on the next write.
 */
package m8;

/**
 * The log level that AppLog writes from: 0 (off) or one of android.util.Log's DEBUG..ERROR.
 */
public final class LogSettings {

    private int level;

    public LogSettings(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
