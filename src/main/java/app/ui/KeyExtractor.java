/*
 * Function used as a sort key: id 0 returns a File's name and any other id returns a SyncTask's
 * taskName. The two shared instances serve as key getters for comparators, as in
 * FileBrowserAdapter.
 */
package app.ui;

import java.io.File;
import java.util.function.Function;

public final class KeyExtractor implements Function {
    @Override
    public Object apply(Object o) {
        return switch (id) {
            case 0 -> fileName(o);
            default -> taskName(o);
        };
    }
    public final int id;
    public KeyExtractor(int i){
        id=i;
    }
    public static final KeyExtractor FILE_NAME_GETTER = new KeyExtractor(0);
    public static final KeyExtractor TASK_NAME_GETTER = new KeyExtractor(1);
    String fileName(Object o){
        return ((File) o).getName();
    }
    String taskName(Object o){
        SyncTask task = (SyncTask) o;
        return task.taskName;
    }
}
