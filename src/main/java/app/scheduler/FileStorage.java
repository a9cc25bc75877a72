/*
 * Keeps a Config, a file name and a Context together. Nothing in the class reads or writes a file;
 * the three values are only stored.
 */
package app.scheduler;

import android.content.Context;
import app.config.Config;

/**
 * Holds the config, file name and Context of one stored file.
 */
public final class FileStorage {

    private final Config config;
    private final String fileName;
    private final Context context;

    public FileStorage(Config config, String fileName, Context context) {
        this.config = config;
        this.fileName = fileName;
        this.context = context;
    }
}
