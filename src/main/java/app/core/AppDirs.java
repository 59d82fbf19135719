package app.core;

import java.io.File;

public final class AppDirs {
    
    /**
     * Set by BaseActivity.initApp to the external cache directory.
     */
    public static File baseDir;
}
