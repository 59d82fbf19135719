/*
 * Plays the system and the user for the Robolectric screen tests. start() brings up VendorServer,
 * grants permissions, gives the active network a loopback address and launches MainActivity.
 * Because Robolectric only records started intents, open() and open(Class) build the recorded
 * activity, and every tap drains the main looper afterwards so the posted work has run. waitFor is
 * the one way to let time pass while the looper keeps running. login, createTask, openList and
 * openTaskInfo chain these in the order the screens appear, so each open must follow the tap that
 * starts its screen.
 */
package net.evralio.ccnas;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ui.DirectoryWatcher;
import app.ui.SyncTask;
import app.ui.TaskManager;
import server.VendorServer;

/** The host's part of a start, and no more: server stand-in up, a loopback network, permissions granted as a user would. */
public final class AppHost {
    public static MainActivity start() throws Exception {
        // The same port that post() sends its requests to.
        VendorServer.start(22402);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("127.0.0.1/8"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        // setup() takes MainActivity through create, start and resume until it is visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until cond holds or ms pass. */
    public static boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // idle() runs everything queued on the main looper, including work posted from
            // background threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            // The deadline is checked after the condition, so a condition true at the end still
            // counts.
            if (System.currentTimeMillis() > end) return false;
            // An interrupt ends the wait as a failure.
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    /** Opens the activity that the app started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open() {
        // Takes the most recent recorded intent off the queue; with none it is null and the next
        // line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            // The intent is passed along so the activity sees its extras and action.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a view. */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the app's latest message box or confirm dialog, or null. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A fixed numeric view id; a dialog without that view gives null.
        TextView t = d == null ? null : d.findViewById(2131231226);
        return t == null ? null : t.getText().toString();
    }

    /** The texts a person sees on the screen, one line each. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        dump(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void dump(View v, StringBuilder sb) {
        // Hidden or gone views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Depth-first, parents before children, with empty texts left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
    }
    /** Taps the visible view that shows text, or the row holding it (buttons here carry no id). */
    public static void tapText(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view shows " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Whole-text, case-sensitive match; the first hit in depth-first order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    /** Waits until the app's last started activity is cls, then opens it. */
    public static <T extends Activity> T open(Class<T> cls) {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // peek leaves the intent queued for open(); the wait ends only when the most recent intent
        // is for cls, so a screen started later hides an earlier one.
        if (!waitFor(() -> app.peekNextStartedActivity() != null
                && cls.getName().equals(app.peekNextStartedActivity().getComponent().getClassName()), 10000))
            throw new AssertionError(cls.getSimpleName() + " not started");
        return open();
    }

    /** Brings a screen back to the front, as the system does when the one above it closes. */
    public static void resume(Activity activity) {
        android.app.Instrumentation i = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pause then resume runs the activity's onPause and onResume, so whatever it does on
        // resume happens again.
        i.callActivityOnPause(activity);
        i.callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in as a user does: login screen, consent, device name, WeChat (stand-in), loginByWeixin. */
    public static void login(MainActivity main) {
        // The result is ignored; login goes on after ten seconds even without deviceConfig.
        waitFor(() -> BaseActivity.deviceConfig != null, 10000);
        tapText(main, "登录");
        LoginActivity login = open(LoginActivity.class);
        ((android.widget.CheckBox) login.findViewById(R.id.checkboxAgreeUserRules)).setChecked(true);
        ((android.widget.EditText) login.findViewById(R.id.tvDeviceName)).setText("TestPhone");
        tapText(login, "微信登录");
        // WXEntryActivity is built from its recorded intent, then the login screen is resumed as
        // it would be once that screen closed.
        open(net.evralio.ccnas.wxapi.WXEntryActivity.class);
        resume(login);
        // The latest dialog text goes into the failure so the cause is visible.
        if (!waitFor(login::isFinishing, 10000)) throw new AssertionError("login failed: " + dialogText());
        resume(main);
    }

    /** Hands a closed screen's result to the screen that started it for one and, unless that one is closing, brings it back. */
    public static void returnResult(Activity parent, Activity child) {
        // The child's own intent serves as the request, so the parent's onActivityResult gets the
        // request code it started the child with.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        if (!parent.isFinishing()) resume(parent);
    }

    /** Writes the app's app.json (as a former run left it), before start(). */
    public static void appJson(String json) throws java.io.IOException {
        // Mode 0 is MODE_PRIVATE, so any earlier app.json is replaced.
        try (java.io.OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("app.json", 0)) {
            out.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /** The app's own file name (app.json, deviceIDList.json...) without white space, or "". */
    public static String file(String name) {
        try {
            // Decoded with the default charset; all whitespace is removed so comparisons ignore
            // formatting.
            return new String(java.nio.file.Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath(name).toPath())).replaceAll("\\s", "");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** Sends one action to the server stand-in as a device does (JSON POST of key, value, ...); its answer. */
    public static com.alibaba.fastjson.JSONObject post(String action, Object... kv) throws Exception {
        VendorServer.start(22402);
        com.alibaba.fastjson.JSONObject body = new com.alibaba.fastjson.JSONObject();
        // kv alternates keys and values; keys must be Strings, and an odd count throws.
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        // Fixed host and port 22402, the one VendorServer was started on.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://server.example:22402/" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (java.io.OutputStream out = c.getOutputStream()) { out.write(body.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
        // HttpURLConnection throws on an error status instead of returning a body.
        try (java.io.InputStream in = c.getInputStream()) { return com.alibaba.fastjson.JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)); }
    }

    /** A device of a new user that logged in before (the run before a restart) through the server's API; the server's answer. */
    public static com.alibaba.fastjson.JSONObject priorLogin() throws Exception {
        return post("loginByWeixin", "wxCode", "c0", "deviceName", "MyPhone", "address", "[]");
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts (or checked states) of views under v, each followed by "|". */
    public static String texts(View v, int... ids) {
        String s = "";
        for (int id : ids)
            s += (v.findViewById(id) instanceof CheckBox ? ((CheckBox) v.findViewById(id)).isChecked() : ((TextView) v.findViewById(id)).getText()) + "|";
        return s;
    }

    /** Home, task manager, task list. */
    public static TaskListActivity openList(MainActivity main) {
        tapText(main, "任务管理");
        Activity tm = open();
        tapText(tm, "任务列表");
        // The task manager is closed once the list has been started.
        tm.finish();
        return open();
    }

    /** The list's refresh, 3 s after the last (ApiClient drops repeats within 3 s). */
    public static void refresh(TaskListActivity tl) {
        // Waits three seconds with the looper running, since the condition is never true.
        waitFor(() -> false, 3000);
        tapText(tl, "刷新");
        // A further one and a half seconds for the refreshed list to arrive.
        waitFor(() -> false, 1500);
    }

    /** A task made with taps (task manager, new task, custom folder, mode, types, target, OK), then listed by the list's refresh. */
    public static SyncTask createTask(MainActivity main, File src, File dst, int mode, String types) {
        tapText(main, "任务管理");
        Activity tm = open();
        tapText(tm, "新建任务");
        Activity ct = open();
        tapText(ct, "自定义");
        choosePath(open(), src, ct);
        PreTaskActivity pt = open();
        tapText(pt, "修改模式");
        Activity mm = open();
        ((RadioButton) mm.findViewById(mode == 1 ? R.id.radioButton1 : R.id.radioButton2)).setChecked(true);
        tapText(mm, "确定");
        // The mode screen's result goes to PreTaskActivity, which stays open and is resumed.
        returnResult(pt, mm);
        tapText(pt, "修改文件类型");
        Activity ft = open();
        ((TextView) ft.findViewById(R.id.editText3)).setText(types);
        tapText(ft, "确定");
        returnResult(pt, ft);
        tapText(pt, "修改目标文件夹");
        choosePath(open(), dst, pt);
        tapText(pt, "确定");
        // Fails with the latest dialog text when PreTaskActivity does not close within ten
        // seconds.
        if (!waitFor(pt::isFinishing, 10000)) throw new AssertionError(dialogText());
        returnResult(ct, pt);
        tm.finish();
        TaskListActivity tl = openList(main);
        // Up to three refreshes of at least four and a half seconds each until the task shows up;
        // the returned task may still be null.
        for (int i = 0; i < 3 && task(pt.taskName) == null; i++) refresh(tl);
        tl.finish();
        resume(main);
        return task(pt.taskName);
    }

    public static SyncTask task(String name) {
        // The first task with that name; null when none has it.
        for (SyncTask t : TaskManager.tasks.values()) if (t.taskName.equals(name)) return t;
        return null;
    }

    /** In SelectPathActivity: from the storage root, opens each folder down to dir, taps dir's select button; the result to parent. */
    public static void choosePath(SelectPathActivity sp, File dir, Activity parent) {
        ListView lv = sp.findViewById(R.id.listView);
        LinkedList<File> chain = new LinkedList<>();
        // Collects dir and each ancestor below the external storage root, outermost first; dir
        // must lie under that root.
        for (File f = dir; !f.equals(Environment.getExternalStorageDirectory()); f = f.getParentFile()) chain.addFirst(f);
        for (File f : chain)
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                if (lv.getAdapter().getItem(i).equals(f)) {
                    // A fresh row view is built for the item; folders on the way use the forward
                    // button and dir itself the select button.
                    lv.getAdapter().getView(i, null, lv).findViewById(f == dir ? R.id.select_button : R.id.forward_button).performClick();
                    // Each folder is opened once, and the adapter is read again for the next
                    // level.
                    break;
                }
        returnResult(parent, sp);
    }

    /** The task list, a tap on the task's row: its info screen. */
    public static TaskInfoActivity openTaskInfo(MainActivity main, String name) {
        TaskListActivity tl = openList(main);
        ListView lv = tl.findViewById(R.id.listViewTask);
        // The adapter position is used as the child index, which holds only while the list shows
        // from its first row.
        lv.getChildAt(((ArrayAdapter) lv.getAdapter()).getPosition(task(name))).performClick();
        tl.finish();
        return open();
    }

    /** What inotify reports when a written file is closed; Robolectric's FileObserver (a java WatchService) has only create, modify, delete. */
    public static void closeWrite(DirectoryWatcher w, File f) {
        // watchers is keyed by folder path, so f's parent must already be watched; the event
        // carries only the file name.
        w.watchers.get(f.getParent()).onEvent(FileObserver.CLOSE_WRITE, f.getName());
    }
}
