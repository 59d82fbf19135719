/*
 * Logs in and creates a match task on a Photos folder through the task-manager screens. It checks
 * the match info screen for the task name, the folder, a six-digit code and a timestamp. Reopening
 * the info from the task manager must show the same text once it is queried. Cancelling the match
 * blanks every field and disables the cancel button. createMatch drives the whole create path and
 * takes the mode's radio button as a parameter.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.RadioButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Match task (PreTaskActivity mode 3 → createMatch → MatchInfoActivity; queryMatch from the task manager; cancelMatch). */
@RunWith(RobolectricTestRunner.class)
public class CreateMatchTest {
    @Test
    public void createShowQueryAndCancelMatch() throws Exception {
        MainActivity main = AppHost.start();
        File photos = new File(Environment.getExternalStorageDirectory(), "Photos");
        photos.mkdirs();
        AppHost.login(main);
        TaskManagerActivity tm = createMatch(main, photos, R.id.radioButton3);
        MatchInfoActivity info = AppHost.open(MatchInfoActivity.class);
        String shown = AppHost.screen(info);
        // The pattern pins the screen's lines: the name, a path ending in Photos, a 6-digit match
        // code and a yyyy-MM-dd HH:mm:ss time.
        assertTrue(shown, shown.matches("备份-Photos\n.*Photos\n\\d{6}\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n备份任务\n撤销配对\nCCNAS\n"));

        AppHost.tapText(tm, "配对信息");
        MatchInfoActivity again = AppHost.open(MatchInfoActivity.class);
        assertTrue(AppHost.waitFor(() -> AppHost.screen(again).equals(shown), 10000));
        AppHost.tapText(again, "撤销配对");
        // After cancelling, each of the five fields shows 无 and only the button's label remains.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(again).equals("无\n无\n无\n无\n无\n撤销配对\nCCNAS\n"), 10000));
        assertFalse(again.findViewById(R.id.cancelMatch).isEnabled());
    }

    /** Task manager, new task, custom folder dir, the mode's radio button, OK: createMatch. Returns the task manager. */
    static TaskManagerActivity createMatch(MainActivity main, File dir, int mode) {
        AppHost.tapText(main, "任务管理");
        TaskManagerActivity tm = AppHost.open(TaskManagerActivity.class);
        AppHost.tapText(tm, "新建任务");
        CreateTaskByTemplActivity ct = AppHost.open(CreateTaskByTemplActivity.class);
        AppHost.tapText(ct, "自定义");
        // choosePath selects dir in the folder browser and hands the result back to ct, which then
        // opens PreTaskActivity.
        AppHost.choosePath(AppHost.open(SelectPathActivity.class), dir, ct);
        PreTaskActivity pt = AppHost.open(PreTaskActivity.class);
        AppHost.tapText(pt, "修改模式");
        ModifyModeActivity mm = AppHost.open(ModifyModeActivity.class);
        ((RadioButton) mm.findViewById(mode)).setChecked(true);
        AppHost.tapText(mm, "确定");
        // Delivers ModifyModeActivity's result to PreTaskActivity as a return would, so the chosen
        // mode is in place before OK.
        AppHost.returnResult(pt, mm);
        AppHost.tapText(pt, "确定");
        // Returns the task manager opened at the start, so callers can tap its entries once the
        // match exists.
        return tm;
    }
}
