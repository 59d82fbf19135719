/*
 * Hub screen that leads to task creation, task matching, the task list and match info. The create
 * and match handlers first call getPermissionState for WRITE_EXTERNAL_STORAGE. State 2 shows
 * need_storage, and state 3 requests the permission with code 1 for create or 2 for match. Any
 * other state goes on to compare TaskManager.tasks.size() with userInfo's taskCount before
 * starting the next screen. onRequestPermissionsResult continues the matching flow when the state
 * has become 1.
 */
package net.evralio.ccnas;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.TaskManager;
import app.ui.UiUtils;

public class TaskManagerActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_manager);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 came from the create handler and 2 from the match handler. Only state 1
        // counts as granted; any other state shows need_storage. On a grant, the screen opens here
        // without the taskCount check that the click handlers run.
        if(requestCode == 1) {
            int checkResult = getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(checkResult == 1) {
                Intent it = new Intent(this, CreateTaskByTemplActivity.class);
                startActivityForResult(it, 1);
            } else {
                UiUtils.showMessageResource(R.string.need_storage);
            }
        } else if(requestCode == 2) {
            int checkResult = getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(checkResult == 1) {
                Intent it = new Intent(this, MatchTaskActivity.class);
                startActivity(it);
            } else {
                UiUtils.showMessageResource(R.string.need_storage);
            }
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The result of request code 1 is only passed to super and not read here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickButtonCreateTask(View view) {
        int checkResult = getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // State 2 refuses and state 3 asks. Any other value, 1 included, falls through to the
        // limit check.
        if(checkResult == 2) {
            UiUtils.showMessageResource(R.string.need_storage);
            return;
        } else if(checkResult == 3) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            return;
        }
        // userInfo must hold taskCount, since it is unboxed into an int. Example: taskCount 3 with
        // 3 tasks shows task_limit with "3" in place of ${LIMIT_COUNT}, and nothing is started.
        int taskLimit = userInfo.getInteger("taskCount");
        if(TaskManager.tasks.size() >= taskLimit) {
            String scrText = getString(R.string.task_limit);
            UiUtils.showMessageBox(scrText.replace("${LIMIT_COUNT}", String.valueOf(taskLimit)));
            return;
        }
        Intent it = new Intent(this, CreateTaskByTemplActivity.class);
        startActivity(it);
    }

    public void onClickButtonMatch(View view) {
        int checkResult = getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(checkResult == 2) {
            UiUtils.showMessageResource(R.string.need_storage);
            return;
        } else if(checkResult == 3) {
            // Code 2 sends the permission result to the match branch of
            // onRequestPermissionsResult.
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 2);
            return;
        }
        // This is the same limit check as in onClickButtonCreateTask; reaching the limit exactly,
        // such as 5 of 5, already blocks.
        int taskLimit = userInfo.getInteger("taskCount");
        if(TaskManager.tasks.size() >= taskLimit) {
            String scrText = getString(R.string.task_limit);
            UiUtils.showMessageBox(scrText.replace("${LIMIT_COUNT}", String.valueOf(taskLimit)));
            return;
        }
        Intent it = new Intent(this, MatchTaskActivity.class);
        startActivity(it);
    }

    public void onClickButtonTaskList(View view) {
        Intent it = new Intent(this, TaskListActivity.class);
        startActivity(it);
    }

    public void onClickButtonMatchInfo(View view) {
        Intent it = new Intent(this, MatchInfoActivity.class);
        startActivity(it);
    }
}
