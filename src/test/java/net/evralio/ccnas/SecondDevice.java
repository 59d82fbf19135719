package net.evralio.ccnas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import app.ui.DeviceManager;
import app.ui.SyncTask;
import app.ui.TaskManager;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Device B of the two-device tests: one app JVM, run by {@link #launch} as a child java process on the test class path.
 * Its step (a method here) is the system property "step"; it talks with device A through small files in "peer.dir".
 */
@RunWith(RobolectricTestRunner.class)
public class SecondDevice {
    static final Path DIR = Paths.get(System.getProperty("peer.dir", "."));

    @Test
    public void run() throws Exception {
        getClass().getDeclaredMethod(System.getProperty("step")).invoke(this);
    }

    /** The host's part on B: a loopback address of its own on the active network, permissions granted; the server is A's. */
    static MainActivity start() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress("127.0.0.2/8"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        wifi();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The host's part: the active network is Wi-Fi (the two devices share a LAN), not the default cellular one. */
    static void wifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Job 1 on B: login by QR shows the grant; once A granted it, "已扫码" logs B in as A's user. */
    void loginByQr() {
        MainActivity main = start();
        AppHost.waitFor(() -> BaseActivity.deviceConfig != null, 20000);
        AppHost.tapText(main, "登录");
        LoginActivity login = AppHost.open(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.checkboxAgreeUserRules)).setChecked(true);
        ((EditText) login.findViewById(R.id.tvDeviceName)).setText("PhoneB");
        AppHost.tapText(login, "扫码登录");
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        LoginByGrantActivity grant = AppHost.open(LoginByGrantActivity.class);
        put(DIR, "qr", qrText(grant.findViewById(R.id.iv_code)));
        await(DIR, "granted", 120000);
        AppHost.tapText(grant, "已扫码");
        shadowOf(login).receiveResult(asked, shadowOf(grant).getResultCode(), shadowOf(grant).getResultIntent());
        assertTrue(AppHost.waitFor(() -> BaseActivity.loggedIn, 20000));
        put(DIR, "user", BaseActivity.getUserID());
    }

    /** Job 3 on B. */
    void join() {
        joined();
        await(DIR, "done", 120000);
    }

    /** Job 4 on B: the task list once the task runs. */
    void pair() {
        put(DIR, "listed", taskList(joined()));
        await(DIR, "done", 120000);
    }

    /** Job 6 on B: once A moved to another network, the task list and, after its refresh, A's addresses. */
    void moved() {
        MainActivity main = joined();
        await(DIR, "moved", 120000);
        String list = taskList(main);
        AppHost.tapText(BaseActivity.instance, "刷新");
        int a = TaskManager.tasks.values().iterator().next().sourceNetType;
        AppHost.waitFor(() -> DeviceManager.getDevice(a).addresses.toString().contains("127.0.0.3"), 10000);
        put(DIR, "seen", list + DeviceManager.getDevice(a).addresses);
        await(DIR, "done", 120000);
    }

    /** B logs in; the task manager's 配对 with a wrong code, then no folder, then A's code and the folder FromA: matchTask. */
    static MainActivity joined() {
        MainActivity main = start();
        File dir = new File(Environment.getExternalStorageDirectory(), "FromA");
        dir.mkdirs();
        AppHost.login(main);
        AppHost.tapText(main, "任务管理");
        AppHost.tapText(AppHost.open(TaskManagerActivity.class), "配对");
        MatchTaskActivity mt = AppHost.open(MatchTaskActivity.class);
        EditText code = mt.findViewById(R.id.editText1);
        code.setText("123");
        AppHost.tapText(mt, "下一步");
        String shown = AppHost.dialogText();
        code.setText(await(DIR, "code", 120000));
        AppHost.tapText(mt, "下一步");
        shown += "|" + AppHost.dialogText();
        AppHost.tapText(mt, "选择文件夹");
        CreateMatchTest.choose(AppHost.open(SelectPathActivity.class), dir, mt);
        AppHost.tapText(mt, "下一步");
        AppHost.waitFor(mt::isFinishing, 20000);
        put(DIR, "joined", shown + "|" + tasks());
        return main;
    }

    /** A's side: A logs in, creates a match on its folder Photos and gives B the code; returns once A has the task B joined. */
    static Peer paired(MainActivity main, String step) throws Exception {
        Peer b = launch(step);
        wifi();
        File photos = new File(Environment.getExternalStorageDirectory(), "Photos");
        photos.mkdirs();
        AppHost.login(main);
        CreateMatchTest.createMatch(main, photos);
        b.put("code", ((android.widget.TextView) AppHost.open(MatchInfoActivity.class).findViewById(R.id.textView6)).getText());
        String task = b.await("joined").split("\\|")[2];
        if (!AppHost.waitFor(() -> tasks().equals(task), 30000)) throw new AssertionError("A has not " + task);
        return b;
    }

    /** The task list (task manager, 任务列表) once a task shows 同步完成, or after 30 s. */
    static String taskList(MainActivity main) {
        AppHost.tapText(main, "任务管理");
        AppHost.tapText(AppHost.open(TaskManagerActivity.class), "任务列表");
        TaskListActivity list = AppHost.open(TaskListActivity.class);
        AppHost.waitFor(() -> { list.refreshTaskList(); return AppHost.screen(list).contains("同步完成"); }, 30000);
        return AppHost.screen(list);
    }

    /** This device's tasks: name, mode, device ids, folders. */
    static String tasks() {
        StringBuilder sb = new StringBuilder();
        for (SyncTask t : TaskManager.tasks.values())
            sb.append(t.taskName).append(' ').append(t.status).append(' ').append(t.sourceNetType).append('>').append(t.targetNetType)
                    .append(' ').append(t.sourcePath).append('>').append(t.targetPath).append(';');
        return sb.toString();
    }

    /** What the QR image shows, read as a camera would. */
    static String qrText(ImageView view) {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        } catch (Exception e) {
            throw new AssertionError("no QR code shown", e);
        }
    }

    static void put(Path dir, String name, Object text) {
        try {
            Path tmp = Files.writeString(dir.resolve(name + ".tmp"), String.valueOf(text));
            Files.move(tmp, dir.resolve(name), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits (running this device's main looper) for the file name, and returns its text. */
    static String await(Path dir, String name, long ms) {
        Path f = dir.resolve(name);
        if (!AppHost.waitFor(() -> Files.exists(f), ms)) throw new AssertionError("no " + name + " within " + ms + " ms");
        try {
            return Files.readString(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Device A's handle on B: B's output goes to A's, and close() kills B. */
    static final class Peer implements AutoCloseable {
        final Path dir;
        final Process process;

        Peer(Path dir, Process process) { this.dir = dir; this.process = process; }

        String await(String name) { return SecondDevice.await(dir, name, 120000); }

        void put(String name, Object text) { SecondDevice.put(dir, name, text); }

        @Override
        public void close() { process.destroyForcibly(); }
    }

    /** Starts device B running step, with the JVM settings surefire gave device A. */
    static Peer launch(String step) throws IOException {
        Path dir = Files.createTempDirectory("device-b");
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp));
        for (String k : new String[] {"robolectric.usePreinstrumentedJars", "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"})
            if (System.getProperty(k) != null) cmd.add("-D" + k + "=" + System.getProperty(k));
        cmd.addAll(List.of("-Dstep=" + step, "-Dpeer.dir=" + dir, "org.junit.runner.JUnitCore", SecondDevice.class.getName()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread out = new Thread(() -> {
            try {
                new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(l -> System.out.println("[B] " + l));
            } catch (UncheckedIOException closed) {
            }
        });
        out.setDaemon(true);
        out.start();
        return new Peer(dir, p);
    }
}
