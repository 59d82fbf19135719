package app.core;

import java.io.File;

public final class AppDirs {
    
    /**
     * Nothing here sets it, so it stays null after class initialisation.
     */
    public static File baseDir;
}
