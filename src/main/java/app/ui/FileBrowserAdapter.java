/*
 * Backs the folder picker list. navigateTo rebuilds the rows for one folder, with directories
 * first and then files, each group sorted by name and with dot-names hidden. getView draws each
 * row with buttons that open a folder or return it to SelectPathActivity through
 * ClickActionListener. Passing null starts at external storage and records it as rootPath, so that
 * row shows the storage-root label and cannot be selected. The file list is capped at 100 entries,
 * which is signalled with a hidden marker entry and a message.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Comparator;
import java.util.LinkedList;

import app.core.FileUtil;
import net.evralio.ccnas.R;
import net.evralio.ccnas.SelectPathActivity;

public final class FileBrowserAdapter extends ArrayAdapter<File> {
    public final SelectPathActivity activity;
    public FileBrowserAdapter(@NonNull SelectPathActivity context) {
        super(context, R.layout.list_item_file);
        activity = context;
    }
    public static final int FIRST_ROW = 0;
    public File currentDir;
    public String rootPath = "";
    public String parentPath = "";

    @SuppressLint("SetTextI18n")
    public void navigateTo(File targetDir){
        currentDir = targetDir;
        LinkedList<File> selectablePaths = new LinkedList<>();
        TextView pathView = activity.findViewById(R.id.path);
        // A null target starts at external storage: the label and rootPath are set, and the method
        // recurses with that folder, which builds the actual rows.
        if (targetDir==null){
            pathView.setText(UiUtils.getString(R.string.storage) + "/");
            File dir = Environment.getExternalStorageDirectory();
            rootPath = dir.getAbsolutePath();
            selectablePaths.addLast(dir);
            parentPath = "";
            navigateTo(dir);
            return;
        }
        pathView.setText(UiUtils.replaceStoragePaths(targetDir.getAbsolutePath()) + "/");
        LinkedList<File> subDirectories=FileUtil.listSubDirectories(targetDir);
        // Names sort in plain String order, so uppercase names come before lowercase ones.
        subDirectories.sort(Comparator.comparing(File::getName));
        for(File d:subDirectories){
            if (d.getName().startsWith("."))continue;
            selectablePaths.add(d);
        }
        LinkedList<File> subFiles = new LinkedList<>();
        if (targetDir.exists()) {
            // A file passed as the folder shows itself as its only file row.
            if (targetDir.isFile()) {
                subFiles.add(targetDir);
            } else {
                int i = 0;
                File[] files = targetDir.listFiles(); //无权读取的文件夹得到null
                for (File f : files == null ? new File[0] : files) {
                    if (f.isDirectory()) continue;//已经在上面添加过目录了
                    i++;
                    subFiles.add(f);
                    // At the 100th file the loop stops and a marker File is put in front; its name
                    // starts with a dot, so it is filtered from the rows below but still triggers
                    // the limit message.
                    if (i >= 100) {
                        subFiles.addFirst(new File("/." + "只显示指定数量"));
                        break;
                    }
                }
            }
        }
        subFiles.sort(Comparator.comparing(KeyExtractor.FILE_NAME_GETTER));
        for(File f:subFiles){
            if (f.getName().startsWith("."))continue;
            selectablePaths.add(f);
        }
        // The check relies on File.equals comparing paths, so the marker is found wherever sorting
        // moved it.
        if (subFiles.contains(new File("/." + "只显示指定数量"))){
            UiUtils.showMessageResource(R.string.folder_limit);
        }
        clear();
        addAll(selectablePaths.toArray(new File[0]));
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        // Recycled row views are reused, so the text, icon and button states are set on every
        // call, since a recycled row may have shown another path.
        if (view==null) {
            view = LayoutInflater.from(activity).inflate(R.layout.list_item_file, viewGroup, false);
        }
        TextView textView=view.findViewById(R.id.confirm_msg);
        File path=getItem(i); //每行的路径
        String absPath = path.getAbsolutePath();
        // The storage-root string is shown for rootPath and the parent label for parentPath; any
        // other row shows only its last name segment.
        textView.setText(absPath.equals(rootPath) ? UiUtils.getString(R.string.storage_root) :absPath.equals(parentPath) ? UiUtils.getString(R.string.parent_path):path.getName()); //文件名显示文件末尾部分
        Button fbButton=view.findViewById(R.id.forward_button);
        Button selectButton=view.findViewById(R.id.select_button);
        ImageView icon=view.findViewById(R.id.file_type_icon);
        if(path.isDirectory()){ //文件夹
            icon.setImageResource(R.drawable.ic_folder_small);
            fbButton.setEnabled(true);
            // The storage root and parent rows can be browsed but not chosen.
            selectButton.setEnabled(!absPath.equals(rootPath) && !absPath.equals(parentPath)); //存储卡和父目录不是合法选择
            // Type 0 makes a click return this folder's canonical path to the activity.
            selectButton.setOnClickListener(new ClickActionListener(this,path,0));
            fbButton.setOnClickListener(new ClickAction(this,path,1));
        }else{//文件
            icon.setImageResource(R.drawable.ic_file);
            // File rows are for display only, so both buttons are disabled.
            fbButton.setEnabled(false);
            selectButton.setEnabled(false);
        }
        return view;
    }
}
