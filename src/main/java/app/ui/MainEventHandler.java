/*
 * Routes named application events to whichever screen is in front. The constructor registers the
 * handler with EventCenter under the name "MainEventHandler" and subscribes it to each event it
 * handles. onEvent then switches on the event name. Most branches act only when
 * BaseActivity.instance is the expected activity type, so an event that arrives while another
 * screen is shown is dropped. Login success also opens agreement-signing screens, prunes the
 * loaded task config and may show a throttled task-limit warning. HTTP results arrive as an
 * ApiClient and are dispatched again on its originalUrl.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import net.evralio.ccnas.R;

import java.util.LinkedList;

import app.core.Config;
import app.core.EventCenter;
import app.core.EventListener;
import app.core.TimeUtil;
import app.socket.ApiClient;
import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.BuyVipActivity;
import net.evralio.ccnas.CreateTaskByTemplActivity;
import net.evralio.ccnas.DeviceListActivity;
import net.evralio.ccnas.LogActivity;
import net.evralio.ccnas.LoginActivity;
import net.evralio.ccnas.MainActivity;
import net.evralio.ccnas.MatchInfoActivity;
import net.evralio.ccnas.PayActivity;
import net.evralio.ccnas.PreTaskActivity;
import net.evralio.ccnas.ServiceActivity;
import net.evralio.ccnas.ShareActivity;
import net.evralio.ccnas.SignXieYiActivity;
import net.evralio.ccnas.SyncProcessActivity;
import net.evralio.ccnas.TaskListActivity;
import net.evralio.ccnas.UserActivity;

/**
 * Keeps no state of its own. Every branch reads and acts on the static fields of BaseActivity
 * (instance, userInfo, deviceConfig, loggedIn) and on TaskManager.tasks.
 */
public final class MainEventHandler implements EventListener {
    /**
     * The name passed to register is the same literal that every subscribe call uses, so the two
     * must stay identical for the subscriptions to reach this object.
     */
    public MainEventHandler() {
        EventCenter.register("MainEventHandler", this);
        EventCenter.subscribe("ShowMessageBox","MainEventHandler"); // ShowMessageBox is subscribed again below
        registerEvent("ShowTips");
        registerEvent("ShowMessageBox");
        registerEvent("UpdateMsgList");
        registerEvent("UpdateTaskList");
        registerEvent("UpdateDeviceList");
        registerEvent("UpdateUserInfo");
        registerEvent("OnLoginSuccess");
        registerEvent("FinishActivity");
        registerEvent("ExecHttpOnMain");
        registerEvent("NewTaskLog");
        registerEvent("UpdateTaskProcess");
        registerEvent("UpdateTaskTempl");
        registerEvent("TaskRelease");
    }

    /**
     * Subscribes this handler to one event name under its fixed registered name. A name added here
     * also needs a matching case in onEvent, or it is received and ignored.
     */
    public final void registerEvent(String name) {
        EventCenter.subscribe(name, "MainEventHandler");
    }

    /**
     * The payload is cast according to the event: a String for ShowTips, ShowMessageBox and
     * FinishActivity; an ApiClient for ExecHttpOnMain; a JSONObject for NewTaskLog; an int for
     * UpdateTaskProcess and TaskRelease. A payload of another type throws ClassCastException, and
     * a null int payload throws NullPointerException when unboxed. An event name with no case does
     * nothing.
     */
    @Override
    public void onEvent(String event_name, Object e) {
        //noinspection DuplicateExpressions
        switch (event_name) {
            case "ShowTips":
                UiUtils.showTip((String) e);
                break;
            case "ShowMessageBox":
                UiUtils.showMessageBox((String) e);
                break;
            case "FinishActivity": {
                // The payload is compared with getClass().getName(), which is the fully qualified
                // class name. A simple class name never matches, so nothing is finished.
                String curClassName = (String) e;
                if (BaseActivity.instance != null) {
                    String activityName = BaseActivity.instance.getClass().getName();
                    if (activityName.equals(curClassName))
                        BaseActivity.instance.finish();
                }
                break;
            }
            case "UpdateDeviceList":
                if (BaseActivity.instance instanceof DeviceListActivity) {
                    DeviceListActivity instance = (DeviceListActivity) BaseActivity.instance;
                    // This assumes the device list view already has a DeviceAdapter attached. Any
                    // other adapter type makes the cast throw.
                    ListView listView = instance.findViewById(R.id.lvDevices);
                    DeviceAdapter adapter = (DeviceAdapter) listView.getAdapter();
                    adapter.refresh();
                }
                break;
            case "UpdateMsgList":
                if (BaseActivity.instance instanceof MainActivity) {
                    MainActivity instance = (MainActivity) BaseActivity.instance;
                    instance.refreshMsgList();
                }
                break;
            // The two checks are separate, so SyncProcessActivity refreshes its adapter while
            // TaskListActivity rebuilds its own list.
            case "UpdateTaskList":
                if (BaseActivity.instance instanceof SyncProcessActivity) {
                    SyncProcessActivity instance = (SyncProcessActivity) BaseActivity.instance;
                    ListView listView = instance.findViewById(R.id.listViewSyncTask);
                    TaskListAdapter adapter = (TaskListAdapter) listView.getAdapter();
                    adapter.refresh();
                }
                if (BaseActivity.instance instanceof TaskListActivity) {
                    TaskListActivity taskListActivity = (TaskListActivity) BaseActivity.instance;
                    taskListActivity.refreshTaskList();
                }
                break;
            case "UpdateUserInfo":
                refreshMainView();
                break;
            case "OnLoginSuccess":
                // The login handling runs in this order: refresh the main view and message list,
                // start the signing screens, prune the task entries, check the task limit, and
                // finally close the login screen.
                refreshMainView();
                if (BaseActivity.instance instanceof MainActivity) {
                    MainActivity instance = (MainActivity) BaseActivity.instance;
                    instance.refreshMsgList();
                }
                if (BaseActivity.deviceConfig != null) {
                    // This starts the signing screen only when the config number is greater than
                    // the user's. For example, config 3 and user 2 opens it, while 2 and 2 does
                    // not. getInteger yields an Integer, so a missing key on either side unboxes
                    // null and throws NullPointerException.
                    if (BaseActivity.deviceConfig.getInteger("yhxy") > BaseActivity.userInfo.getInteger("yhxy")) {
                        Intent intent = new Intent(BaseActivity.instance, SignXieYiActivity.class);
                        intent.putExtra("type", "yhxy");
                        BaseActivity.instance.startActivity(intent);
                    }

                }
                if (BaseActivity.deviceConfig != null) {
                    // This is the same comparison for ysxy. When both numbers are newer, two
                    // SignXieYiActivity screens are started back to back, yhxy first.
                    if (BaseActivity.deviceConfig.getInteger("ysxy") > BaseActivity.userInfo.getInteger("ysxy")) {
                        Intent intent = new Intent(BaseActivity.instance, SignXieYiActivity.class);
                        intent.putExtra("type", "ysxy");
                        BaseActivity.instance.startActivity(intent);
                    }
                }
                // drop stored task entries whose ids are no longer known
                JSONObject ret = Config.loadConfig("task");
                if (ret != null) {
                    // Keys are collected first and removed afterwards, because removing from the
                    // map while iterating its key set would break the iteration. Every key must
                    // parse as an int, and a non-numeric key throws NumberFormatException.
                    LinkedList<String> forDelete = new LinkedList<>();
                    for (String key : ret.keySet()) {
                        int id = Integer.parseInt(key);
                        if (!TaskManager.tasks.containsKey(id))
                            forDelete.add(key);
                    }
                    for (String key : forDelete) {
                        ret.remove(key);
                    }
                }
                // For example, a taskCount of 5 with 7 entries in TaskManager.tasks exceeds the
                // limit, while exactly 5 entries does not.
                int maxCount = BaseActivity.userInfo.getInteger("taskCount");
                int current = TaskManager.tasks.size();
                if (current > maxCount) {
                    if (BaseActivity.instance != null) {
                        // isRecent and markTime must get the same key string. It is
                        // marked before showing, so the box stays throttled even if displaying it
                        // fails.
                        if (!TimeUtil.isRecent("\u4efb\u52a1\u8d85\u9650\u7684\u63d0\u793a", 86400)) {
                            TimeUtil.markTime("\u4efb\u52a1\u8d85\u9650\u7684\u63d0\u793a");
                            // This fills the three placeholders of the task_limit_exceeded string.
                            // A missing vipName gives null, which makes String.replace throw
                            // NullPointerException.
                            String tips = UiUtils.getString(R.string.task_limit_exceeded).
                                    replace("${TASKCOUNT}", String.valueOf(maxCount)).
                                    replace("${TASKSIZE}", String.valueOf(current)).
                                    replace("${VIPNAME}", BaseActivity.userInfo.getString("vipName"));
                            UiUtils.showMessageBox(tips);
                        }
                    }
                }
                // The login screen is finished last, after any signing screens have been started
                // from it as the current instance.
                if (BaseActivity.instance instanceof LoginActivity)
                    BaseActivity.instance.finish();
                break;
            case "ExecHttpOnMain": {
                ApiClient client = (ApiClient) e;
                JSONObject response = client.response;
                // Only the URLs listed below are handled; any other originalUrl does nothing. The
                // response is read without a null check, so the branches that dereference it
                // (createMatch, dashang, buyVip) rely on a non-null response.
                switch (client.originalUrl) {
                    case "vipinfo":
                        if (BaseActivity.instance instanceof BuyVipActivity) {
                            BuyVipActivity buyVipActivity = (BuyVipActivity) BaseActivity.instance;
                            buyVipActivity.updateListView(response);
                        }
                        break;
                    case "queryQuestion":
                    case "createQuestion":
                        if (BaseActivity.instance instanceof ServiceActivity) {
                            ServiceActivity serviceActivity = (ServiceActivity) BaseActivity.instance;
                            serviceActivity.updateListView(response);
                        }
                        break;
                    case "createLocalTask":
                        if (BaseActivity.instance instanceof PreTaskActivity) {
                            PreTaskActivity preTaskActivity = (PreTaskActivity) BaseActivity.instance;
                            // pendingFinish is set to 1 before the success tip and finish(), so
                            // the activity carries the flag while it closes.
                            preTaskActivity.pendingFinish = 1;
                            UiUtils.showTipResource(R.string.cmd_succ);
                            preTaskActivity.finish();
                        }
                        break;
                    case "createMatch":
                        if (BaseActivity.instance instanceof PreTaskActivity) {
                            PreTaskActivity preTaskActivity = (PreTaskActivity) BaseActivity.instance;
                            // The pre-task screen stays open and is only flagged with
                            // pendingFinish. MatchInfoActivity receives the activity's taskName
                            // and sourcePath together with matchCode, lastTime and mode from the
                            // response's matchInfo object. A response without matchInfo makes data
                            // null and the getString call throws.
                            preTaskActivity.pendingFinish = 1;
                            JSONObject data = response.getJSONObject("matchInfo");
                            Intent intent = new Intent(preTaskActivity, MatchInfoActivity.class);
                            intent.putExtra("taskName", preTaskActivity.taskName);
                            intent.putExtra("path1", preTaskActivity.sourcePath);
                            intent.putExtra("matchCode", data.getString("matchCode"));
                            intent.putExtra("lastTime", data.getLongValue("lastTime"));
                            intent.putExtra("mode", data.getInteger("mode"));
                            preTaskActivity.startActivity(intent);
                        }
                        break;
                    case "cancelMatch":
                        // This resets the five match fields to the desc_none text and disables the
                        // cancel button, leaving the screen open.
                        if (BaseActivity.instance instanceof MatchInfoActivity) {
                            MatchInfoActivity matchInfoActivity = (MatchInfoActivity) BaseActivity.instance;
                            TextView taskName = matchInfoActivity.findViewById(R.id.textView20);
                            TextView path1 = matchInfoActivity.findViewById(R.id.textView1);
                            TextView matchCode = matchInfoActivity.findViewById(R.id.textView6);
                            TextView createTime = matchInfoActivity.findViewById(R.id.textView2);
                            TextView mode = matchInfoActivity.findViewById(R.id.textView22);
                            taskName.setText(R.string.desc_none);
                            path1.setText(R.string.desc_none);
                            matchCode.setText(R.string.desc_none);
                            mode.setText(R.string.desc_none);
                            createTime.setText(R.string.desc_none);
                            Button cancelButton = matchInfoActivity.findViewById(R.id.cancelMatch);
                            cancelButton.setEnabled(false);
                        }
                        break;
                    case "queryMatch":
                        if (BaseActivity.instance instanceof MatchInfoActivity) {
                            MatchInfoActivity matchInfoActivity = (MatchInfoActivity) BaseActivity.instance;
                            matchInfoActivity.refreshMatch(response);
                        }
                        break;
                    case "queryShareTempl":
                        if (BaseActivity.instance instanceof ShareActivity) {
                            ShareActivity shareActivity = (ShareActivity) BaseActivity.instance;
                            shareActivity.refreshTemplList(response);
                        }
                        break;
                    case "yhxy":
                        if (BaseActivity.instance instanceof SignXieYiActivity) {
                            SignXieYiActivity signXieYiActivity = (SignXieYiActivity) BaseActivity.instance;
                            // The screen closes only when its intent type equals the URL just
                            // answered, so a yhxy reply never closes a ysxy screen opened right
                            // after it. A missing type extra makes equals throw
                            // NullPointerException.
                            String type = signXieYiActivity.getIntent().getStringExtra("type");
                            if (type.equals("yhxy"))
                                signXieYiActivity.finish();
                        }
                        break;
                    case "ysxy":
                        if (BaseActivity.instance instanceof SignXieYiActivity) {
                            SignXieYiActivity signXieYiActivity = (SignXieYiActivity) BaseActivity.instance;
                            String type = signXieYiActivity.getIntent().getStringExtra("type");
                            if (type.equals("ysxy"))
                                signXieYiActivity.finish();
                        }
                        break;
                    case "dashang":
                    case "buyVip":
                        // The payment screen opens only when logged in and the response code is 0.
                        // The whole response is passed on as a JSON string in payInfo. A missing
                        // code unboxes null and throws.
                        if (BaseActivity.loggedIn && response.getInteger("code") == 0) {
                            if (BaseActivity.instance != null) {
                                Intent intent = new Intent(BaseActivity.instance, PayActivity.class);
                                intent.putExtra("payInfo", response.toJSONString());
                                BaseActivity.instance.startActivity(intent);
                            }
                        }
                        break;
                }
                break;
            }
            case "NewTaskLog": {
                JSONObject logInfo = (JSONObject) e;
                // Only the log lines for the task that LogActivity is showing are appended; lines
                // for other tasks are dropped.
                if (BaseActivity.instance instanceof LogActivity) {
                    LogActivity logActivity = (LogActivity) BaseActivity.instance;
                    if (logInfo.getInteger("taskID") == logActivity.taskId)
                        logActivity.appendLog(logInfo.getString("log"));
                }
                break;
            }
            case "UpdateTaskProcess": {
                // UpdateTaskProcess and TaskRelease do the same thing: refresh the single row for
                // the given task id on the sync screen.
                int taskId = (int) e;
                if (BaseActivity.instance instanceof SyncProcessActivity) {
                    SyncProcessActivity syncProcessActivity = (SyncProcessActivity) BaseActivity.instance;
                    syncProcessActivity.refreshItem(taskId);
                }
                break;
            }
            case "UpdateTaskTempl": {
                if (BaseActivity.instance instanceof CreateTaskByTemplActivity) {
                    CreateTaskByTemplActivity createTaskByTemplActivity = (CreateTaskByTemplActivity) BaseActivity.instance;
                    createTaskByTemplActivity.loadTaskTemplates();
                }
                break;
            }
            case "TaskRelease": {
                int taskId = (int) e;
                if (BaseActivity.instance instanceof SyncProcessActivity) {
                    SyncProcessActivity syncProcessActivity = (SyncProcessActivity) BaseActivity.instance;
                    syncProcessActivity.refreshItem(taskId);
                }
                break;
            }
        }
    }

    /**
     * This is static, so it is callable outside the event switch. On MainActivity it toggles the
     * not-logged-in tip from loggedIn and shows the user info. On UserActivity it updates its
     * views. Any other screen is left unchanged.
     */
    public static void refreshMainView() {
        if (BaseActivity.instance instanceof MainActivity) {
            MainActivity instance = (MainActivity) BaseActivity.instance;
            TextView notLoginTips = instance.findViewById(R.id.tvNotLogin);
            if (!BaseActivity.loggedIn) {
                notLoginTips.setVisibility(View.VISIBLE);
            } else
                notLoginTips.setVisibility(View.GONE);
            instance.showUserInfo();
        }
        if (BaseActivity.instance instanceof UserActivity)
            ((UserActivity) BaseActivity.instance).updateViews();
    }
}
