package app.core;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

public final class AppDirs {
    
    /**
     * Nothing here sets it, so it stays null after class initialisation.
     */
    public static File baseDir;
    public static File tempDir;
    
    static {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS");
        new HashMap<>();
        baseDir = null;
    }
}
