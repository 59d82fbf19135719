/*
 * Edits a comma-separated list of file suffixes, with shortcut check boxes for images, videos,
 * documents and an all-types box. Each check box change reaches onTypeCheckedChanged through
 * FileTypeCheckListener. That method rewrites the text field: it removes the group's suffixes,
 * adds them back if the box is checked, then sorts and joins the list. The all-types box clears
 * the other three and shows the all-types label. Commit normalizes the text and returns it with
 * result code 2 and a "types" extra, where an empty string stands for all types.
 */
package net.evralio.ccnas;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import app.ui.FileTypeCheckListener;
import app.ui.UiUtils;

public class SelectFileTypeActivity extends BaseActivity {
    /**
     * The three arrays are the suffix groups tied to checkBox6, checkBox5 and checkBox in the
     * switch below.
     */
    public final String[] docExtensions = {
            "doc", "docx",  "xls", "xlsx", "csv" , "ppt", "pptx", "wps", "pdf"};
    public static final String[] videoExtensions = {
            "mp4", "mov", "m4v", "wmv", "asf", "asf", "asx", "rm", "rmvb", "3gp", "avi", "mkv", "flv", "vob"};
    public static final String[] imageExtensions = {
            "jpeg", "jpg", "tiff", "png", "gif",  "psd", "raw",
            "svg"};
    
    
    /** 响应类型复选框选中状态发生变化 **/
    @SuppressLint("NonConstantResourceId")
    public final void onTypeCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        EditText editText = findViewById(R.id.editText3);
        // The field text is the only working state; each change recomputes the list from it, not
        // from stored selections.
        String typeString = editText.getText().toString().trim();
        CheckBox checkBox = findViewById(R.id.checkBox);
        CheckBox checkBox5 = findViewById(R.id.checkBox5);
        CheckBox checkBox6 = findViewById(R.id.checkBox6);
        int checkBoxID = buttonView.getId();
        
        // 如果是全选框
        if (checkBoxID == R.id.checkBox7) {
            // 如果是全部选中就清空其他复选框
            if (isChecked) {
                // setChecked notifies these boxes' listeners before the label is written below, so
                // the label ends up as the final text.
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                }
                if (checkBox5.isChecked()) {
                    checkBox5.setChecked(false);
                }
                if (checkBox6.isChecked()) {
                    checkBox6.setChecked(false);
                }
            }
            
            // 显示全部文件类型
            editText.setText(R.string.all_file_types);
            return;
        }
        
        // 清空全选框
        CheckBox checkBox7 = findViewById(R.id.checkBox7);
        // Only checking a group box clears the all box; unchecking a group leaves it alone.
        if (isChecked) {
            checkBox7.setChecked(false);
        }
    
        // 重新排列所有文件类型
        String[] oldTypes = typeString.replaceAll("，", ",").replaceAll(" ", "").split(",");
        String[] someTypes = null;
        switch (buttonView.getId()) {
            case R.id.checkBox5: someTypes = videoExtensions; break;
            case R.id.checkBox:  someTypes = imageExtensions; break;
            case R.id.checkBox6: someTypes = docExtensions; break;
            default: someTypes = new String[]{ };
        }
    
        // 根据复选框的选择情况重新获取所有要显示的文件类型列表
        List<String> typeList = new LinkedList<>(Arrays.asList(oldTypes));
        for (String type : someTypes) {
            // LinkedList.remove(Object) drops only the first match, so a suffix typed twice can
            // keep one copy.
            typeList.remove(type);
        }
        // 清除“全部文件”字样
        typeList.remove(getString(R.string.all_file_types));
        
        // 如果是选中某一类复选框就添加该类型的所有后缀
        if (isChecked && someTypes.length > 0) {
            typeList.addAll(Arrays.asList(someTypes));
        }
    
        // Uses natural string order. For example, checking images on "mp4" gives
        // "gif,jpeg,jpg,mp4,png,psd,raw,svg,tiff".
        typeList.sort(Comparator.naturalOrder());
        StringBuilder stringBuilder = new StringBuilder();
        for (String suffix : typeList) {
            // An empty element from splitting an empty field sorts first and leaves the builder
            // empty, so the next suffix goes in without a leading comma.
            if (stringBuilder.length() == 0) {
                stringBuilder.append(suffix);
            } else {
                stringBuilder.append(",");
                stringBuilder.append(suffix);
            }
        }
        editText.setText(stringBuilder.toString());
    }
    
    /** 相应“提交”按钮点击 **/
    public void onClickButtonCommit(View view) {
        EditText editText = findViewById(R.id.editText3);
        // Normalized the same way as in onTypeCheckedChanged.
        String allTypes = editText.getText().toString().trim().replaceAll("，", ",");
        allTypes = allTypes.replaceAll(" ", "");
    
        String allFileTypeString = UiUtils.getString(R.string.all_file_types);
        // If the text is exactly the label, the result is empty (all types). Otherwise the label
        // is stripped wherever a comma sits beside it, so "label,jpg" becomes "jpg". An empty
        // field takes this first branch and stays empty.
        if (allTypes.isEmpty() || !allTypes.equals(allFileTypeString)) {
            allTypes = allTypes.replace(allFileTypeString + ",", "");
            allTypes = allTypes.replace("," + allFileTypeString, "");
        } else {
            allTypes = "";
        }
        
        // 如果后缀太多就提示
        if (allTypes.length() > 1000) {
            UiUtils.showMessageResource(R.string.too_many_suffix);
            return;
        }
    
        // 准备返回结果
        Intent intent = getIntent();
        // The launching intent is reused as the result carrier under the "types" key.
        intent.putExtra("types", allTypes);
        setResult(2, intent);
        finish();
    }
    
    /** 响应“取消”按钮点击 **/
    public void onClickButtonCancel(View view) {
        finish();
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file_type);
    
        // 相应复选框选中状态发生变化
        CheckBox checkBox1 = findViewById(R.id.checkBox);
        CheckBox checkBox2 = findViewById(R.id.checkBox5);
        CheckBox checkBox3 = findViewById(R.id.checkBox6);
        CheckBox checkBox4 = findViewById(R.id.checkBox7);
        checkBox1.setOnCheckedChangeListener(new FileTypeCheckListener(this, 0));
        checkBox2.setOnCheckedChangeListener(new FileTypeCheckListener(this, 0));
        checkBox3.setOnCheckedChangeListener(new FileTypeCheckListener(this, 1));
        checkBox4.setOnCheckedChangeListener(new FileTypeCheckListener(this, 1));
    }
}
