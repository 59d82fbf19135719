/*
 * Walks the new-task screen reached from the task manager's custom option. A source folder is
 * chosen, then the name, mode, file types and target folder are edited on their own screens, each
 * result handed back with returnResult. Each edit checks the labels or message the app shows. The
 * final OK must close the screen, yet the task list shows the new task only after a refresh, where
 * its stored folders, mode and types are checked.
 */
package net.evralio.ccnas;

import static net.evralio.ccnas.AppHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.*;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import app.ui.SyncTask;

/** PreTaskActivity's name, mode, file types and target folder; OK creates the task, which the list's refresh shows. */
@RunWith(RobolectricTestRunner.class)
public class PreTaskTest {
    /**
     * Opens the name editor, enters name and hands the result back; any refusal is left as the
     * latest dialog for the caller to read.
     */
    static void name(PreTaskActivity pt, String name) {
        tapText(pt, "修改任务名");
        Activity in = open();
        ((TextView) in.findViewById(R.id.editTextEditor)).setText(name);
        tapText(in, "确定");
        returnResult(pt, in);
    }

    /**
     * Picks the mode's radio button, hands the result back, and returns the name label, mode label
     * and target row visibility joined by '|', e.g. '同步-Music|极速备份|8', where 8 is View.GONE and 0
     * is View.VISIBLE.
     */
    static String mode(PreTaskActivity pt, int radio) {
        tapText(pt, "修改模式");
        Activity mm = open();
        ((RadioButton) mm.findViewById(radio)).setChecked(true);
        tapText(mm, "确定");
        returnResult(pt, mm);
        return text(pt, R.id.textView20) + "|" + text(pt, R.id.textView3) + "|" + pt.findViewById(R.id.nasPathLayout).getVisibility();
    }

    /**
     * Taps OK and expects message as the dialog text.
     */
    static void ok(PreTaskActivity pt, String message) {
        tapText(pt, "确定");
        assertEquals(message, dialogText());
    }

    @Test
    public void nameModeTypesAndTargetThenOkCreatesTheTask() throws Exception {
        // Music2 shares the 'Music' prefix with the source but lies outside it, while Music/Inner
        // lies inside.
        File root = android.os.Environment.getExternalStorageDirectory(), music = new File(root, "Music"), music2 = new File(root, "Music2");
        for (String f : new String[] {"Music/Inner", "Music2", "Old", "OldCopy"}) new File(root, f).mkdirs();
        MainActivity main = start();
        login(main);
        // An existing mode-1 task on Old makes '备份-Old' a name already in use.
        createTask(main, new File(root, "Old"), new File(root, "OldCopy"), 1, "");
        tapText(main, "任务管理");
        Activity tm = open();
        tapText(tm, "新建任务");
        Activity ct = open();
        tapText(ct, "自定义");
        choosePath(open(), music, ct);
        PreTaskActivity pt = open();

        // a name in use is refused; modes 5, 2, 3, 1 set label, name prefix and the target row (0 shown, 8 gone)
        name(pt, "备份-Old");
        assertEquals("任务名称已存在", dialogText());
        // Mode 5 gives the 同步- prefix and hides the target row; the refused name was never set, so
        // the name follows the mode.
        assertEquals("同步-Music|极速备份|8", mode(pt, R.id.radioButton5));
        assertEquals("任务模式已修改，任务名称已自动更新", dialogText());
        assertEquals("同步-Music|安全备份|0", mode(pt, R.id.radioButton2));
        assertEquals("备份-Music|增量备份|8", mode(pt, R.id.radioButton3));
        // Mode 1 ends with the target row shown, which is why OK below first asks for a target
        // folder.
        assertEquals("备份-Music|快速备份|0", mode(pt, R.id.radioButton1));
        // 'M' is one character, under the 2-32 range, and the refusal is read from the dialog
        // after OK.
        name(pt, "M");
        ok(pt, "任务名称须为2-32个字符");
        name(pt, "My music");

        // types: a category's list, a typed suffix, the category taken off, another one on
        tapText(pt, "修改文件类型");
        Activity ft = open();
        TextView types = ft.findViewById(R.id.editText3);
        // The first checkbox is the image category, and ticking it fills the field with its
        // suffixes.
        ft.findViewById(R.id.checkBox).performClick();
        assertEquals("gif,jpeg,jpg,png,psd,raw,svg,tiff", types.getText().toString());
        types.setText(types.getText() + ",flac");
        // Ticking checkBox6 adds its category and ticking the first box again removes the image
        // suffixes, leaving the sorted list that holds flac below.
        ft.findViewById(R.id.checkBox6).performClick();
        ft.findViewById(R.id.checkBox).performClick();
        tapText(ft, "确定");
        returnResult(pt, ft);
        String docs = "csv,doc,docx,flac,pdf,ppt,pptx,wps,xls,xlsx";
        assertEquals(docs, text(pt, R.id.editText0));

        // target: needed for mode 1, not inside the source; a sibling with the same prefix is fine
        ok(pt, "请先选择目标文件夹");
        tapText(pt, "修改目标文件夹");
        choosePath(open(), new File(music, "Inner"), pt);
        // Music/Inner lies under the source Music, so it is refused.
        ok(pt, "目标文件夹不能位于源文件夹内");
        tapText(pt, "修改目标文件夹");
        choosePath(open(), music2, pt);
        // A condition that is never true makes this a plain 3 s wait before the final OK.
        waitFor(() -> false, 3000);
        tapText(pt, "确定");
        assertTrue(waitFor(pt::isFinishing, 10000));
        // The new-task screen's result goes back to the custom screen.
        returnResult(ct, pt);
        tm.finish();
        TaskListActivity tl = openList(main);
        ListView lv = tl.findViewById(R.id.listViewTask);
        // Before the refresh the list still shows only the earlier task.
        assertEquals(1, lv.getAdapter().getCount());
        refresh(tl);
        SyncTask t = task("My music");
        assertEquals(2, lv.getAdapter().getCount());
        // The stored task must hold source Music, target Music2, mode 1 and the edited types.
        assertEquals(music + " " + music2 + " 1 " + docs, t.sourcePath + " " + t.targetPath + " " + t.mode + " " + t.fileTypes);
    }
}
