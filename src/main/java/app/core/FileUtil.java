package app.core;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Objects;

import net.evralio.ccnas.BaseActivity;

/**
 * 文件工具类，提供系统文件相关的操作工具
 */
public final class FileUtil {
    
    /**
     * Returns direct child directories only. A parent that cannot be listed yields an empty list.
     */
    public static LinkedList<File> listSubDirectories(File parent) {
        LinkedList<File> paths = new LinkedList<>();
        
        try {
            for (File file : Objects.requireNonNull(parent.listFiles())) {
                if (file.isDirectory())
                    paths.add(file);
            }
        } catch (Exception ignored) {
        }
        return paths;
    }
    
    /**
     * Depth-first search that collects files only. A path that does not exist gives an empty list,
     * a single file returns itself, and a directory that cannot be listed adds nothing.
     */
    public static LinkedList<File> listFilesRecursive(File path) {
        LinkedList<File> list = new LinkedList<>();
        if (!path.exists())
            return list;
        
        // 单文件直接返回
        if (path.isFile()) {
            list.add(path);
            return list;
        }
        
        // 递归搜索
        File[] files = path.listFiles();
        if (files == null)
            return list;
        for (File file : files) {
            if (file.isDirectory()) {
                list.addAll(listFilesRecursive(file));
            } else {
                list.add(file);
            }
        }
        
        return list;
    }
    
    /**
     * Reads from the app's private files. A missing context or any failure gives "", which
     * Config.loadConfig turns into an empty object.
     */
    public static String readFile(String fileName) {
        if (BaseActivity.getContext() == null)
            return "";
        
        try (FileInputStream inputStream= BaseActivity.getContext().openFileInput(fileName)) {
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
    
    public static void writeFile(String fileName,String text){
        // MODE_PRIVATE replaces the whole file. The streams are closed on failure too; IOException is
        // swallowed, so callers never learn that a write failed.
        try (FileOutputStream stream = BaseActivity.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream))) {
            writer.write(text);
            
        } catch (IOException ignored) {
        }
    }
}
