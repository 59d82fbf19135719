/*
 * Runs device B of the two-device tests and gives device A its handle on B. A's test calls launch,
 * which starts a child JVM whose JUnit run invokes one step method. A and B then exchange short
 * texts as files in a shared directory: each is written under a temporary name and moved into
 * place, and each is read by polling while the main looper keeps running. B's steps log in, join
 * A's match by code and then report task lists, folder listings or heartbeats. A's paired drives
 * its side of the match and returns the running Peer, whose close kills B and prints its output.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.os.Environment;
import android.widget.*;

import com.google.zxing.*;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import app.socket.TcpClient;
import app.ui.*;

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
    /**
     * Only B's steps read it; launch sets peer.dir to the temporary exchange directory.
     */
    static final Path DIR = Paths.get(System.getProperty("peer.dir", "."));

    @Test
    public void run() throws Exception {
        // Calls the step method by name through reflection; an unknown step throws
        // NoSuchMethodException, and a failure inside the step arrives wrapped in
        // InvocationTargetException.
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
        // Wi-Fi is set before the activity is built.
        wifi();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The host's part: the active network is Wi-Fi (the two devices share a LAN), not the default cellular one. */
    static void wifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Capabilities with only the Wi-Fi transport replace those of the active network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** On B: login by QR shows the grant; once A granted it, "已扫码" logs B in as A's user. */
    void loginByQr() throws Exception {
        MainActivity main = start();
        // The login tap is held back until deviceConfig is set, up to 20 s.
        AppHost.waitFor(() -> BaseActivity.deviceConfig != null, 20000);
        AppHost.tapText(main, "登录");
        LoginActivity login = AppHost.open(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.checkboxAgreeUserRules)).setChecked(true);
        ((EditText) login.findViewById(R.id.tvDeviceName)).setText("PhoneB");
        AppHost.tapText(login, "扫码登录");
        LoginByGrantActivity grant = AppHost.open(LoginByGrantActivity.class);
        // The shown QR is decoded from its bitmap and written for A to scan.
        put(DIR, "qr", qrText(grant.findViewById(R.id.iv_code)));
        // Blocks until A writes 'granted'.
        await("granted");
        AppHost.tapText(grant, "已扫码");
        // The grant screen's result goes back to the login screen, which carries out the login.
        AppHost.returnResult(login, grant);
        assertTrue(AppHost.waitFor(() -> BaseActivity.loggedIn, 20000));
        // Written only after loggedIn turns true; A compares it with its own user id.
        put(DIR, "user", BaseActivity.getUserID());
    }

    /**
     * Joins A's match after trying the wrong codes first, then holds until A writes 'done'.
     */
    void join() throws Exception {
        joined(true);
        await("done");
    }

    /** On B: the task list once the task runs. */
    void pair() throws Exception {
        // The task list is written once every task is set up, and A compares it with its own.
        put(DIR, "listed", taskList(joined(false)));
        await("done");
    }

    /** On B: once A moved to another network, the task list and, after its refresh, A's addresses. */
    void moved() throws Exception {
        MainActivity main = joined(false);
        // The list is read only after A says it has moved, and the refresh then makes B take A's
        // new addresses.
        await("moved");
        String list = taskList(main);
        AppHost.tapText(BaseActivity.instance, "刷新");
        // On B the single task's source is A, so a is A's device id.
        int a = TaskManager.tasks.values().iterator().next().sourceDeviceId;
        // Waits up to 10 s for A's entry to hold the new address; seen is written anyway, so a
        // miss fails A's check.
        AppHost.waitFor(() -> DeviceManager.getDevice(a).addresses.toString().contains("127.0.0.3"), 10000);
        put(DIR, "seen", list + DeviceManager.getDevice(a).addresses);
        await("done");
    }

    /** On B: reports its folder each time it holds what A wants; adds c.txt; tells when A's heartbeat came. */
    void sync() throws Exception {
        joined(false);
        File dir = new File(Environment.getExternalStorageDirectory(), "FromA");
        SyncTask task = TaskManager.tasks.values().iterator().next();
        // Three rounds in order, each waiting for A's wanted listing and answering with B's own,
        // so a mismatch after 60 s shows in A's assertion.
        for (String step : new String[] {"first", "second", "third"}) {
            String want = await("want-" + step);
            AppHost.waitFor(() -> files(dir).equals(want), 60000);
            put(DIR, step, files(dir));
            if (step.equals("first")) {
                // The time is taken before c.txt is written, and the heartbeat check compares
                // later activity against it.
                TcpClient link = DeviceManager.getDevice(task.sourceDeviceId).connection;
                long linked = link.lastActiveTime;
                Files.writeString(dir.toPath().resolve("c.txt"), "from B");
                AppHost.closeWrite(task.targetWatcher, new File(dir, "c.txt"));
                // Waits up to 75 s for the link's activity time to pass the recorded value;
                // 'false' is sent if it never does.
                AppHost.waitFor(() -> link.lastActiveTime > linked, 75000);
                put(DIR, "beat", link.lastActiveTime > linked);
            }
        }
        await("done");
    }

    /** The files under dir (path, size, content hash), sorted. */
    static String files(File dir) {
        List<String> list = new ArrayList<>();
        try {
            // Files.walk yields dir itself and every path below it; only regular files are listed,
            // each by its path relative to dir.
            for (Path p : (Iterable<Path>) Files.walk(dir.toPath())::iterator)
                if (Files.isRegularFile(p)) list.add(dir.toPath().relativize(p) + " " + Files.size(p) + " " + Arrays.hashCode(Files.readAllBytes(p)));
        } catch (IOException e) { // a file went while listed
            // The exception text stands in for a listing, so comparing against it fails instead of
            // throwing.
            return e.toString();
        }
        // Sorting makes the text independent of walk order, so A's and B's listings can be
        // compared as strings.
        Collections.sort(list);
        return list.toString();
    }

    /** B logs in; in the task manager's 配对 (with wrong: a short code, no folder, an unknown code) A's code and the folder FromA: matchTask. */
    static MainActivity joined(boolean wrong) throws Exception {
        MainActivity main = start();
        File dir = new File(Environment.getExternalStorageDirectory(), "FromA");
        dir.mkdirs();
        AppHost.login(main);
        AppHost.tapText(main, "任务管理");
        AppHost.tapText(AppHost.open(TaskManagerActivity.class), "配对");
        MatchTaskActivity mt = AppHost.open(MatchTaskActivity.class);
        // With wrong, a three-character code and then '0000' are tried before any folder is
        // chosen, and each dialog text is collected with a '|'.
        String shown = wrong ? next(mt, "123", 0) + next(mt, "0000", 0) : "";
        AppHost.tapText(mt, "选择文件夹");
        AppHost.choosePath(AppHost.open(SelectPathActivity.class), dir, mt);
        if (wrong) shown += next(mt, "0000", 3000); // the server's answer; matchTask may go again 3 s later
        // A's real code is entered only once A has written it.
        next(mt, await("code"), 0);
        AppHost.waitFor(mt::isFinishing, 20000);
        // The text ends with tasks() after the last '|', which paired cuts out to compare with A's
        // own tasks.
        put(DIR, "joined", shown + tasks());
        return main;
    }

    /** Enters code and taps 下一步; after ms, the message shown. */
    static String next(MatchTaskActivity mt, String code, long ms) {
        ((EditText) mt.findViewById(R.id.editText1)).setText(code);
        AppHost.tapText(mt, "下一步");
        // With ms 0 the wait only runs pending work, and the dialog text is then read.
        AppHost.waitFor(() -> false, ms);
        return AppHost.dialogText() + "|";
    }

    /** A's side: A logs in, creates a match (mode: its radio button) on its folder Photos and gives B the code; returns once A has the task B joined. */
    static Peer paired(MainActivity main, String step, int mode) throws Exception {
        // B is launched first, so it starts up while A logs in and creates the match.
        Peer b = launch(step);
        // A's side also marks its network as Wi-Fi before login and match creation.
        wifi();
        File photos = new File(Environment.getExternalStorageDirectory(), "Photos");
        photos.mkdirs();
        AppHost.login(main);
        CreateMatchTest.createMatch(main, photos, mode);
        // The match code from the match-info screen goes to B, which enters it in joined.
        b.put("code", ((TextView) AppHost.open(MatchInfoActivity.class).findViewById(R.id.textView6)).getText());
        // Everything after the last '|' in B's text is its task description, e.g. 'm1|m2|x 3 5>7
        // p>q;' gives 'x 3 5>7 p>q;'.
        String joined = b.await("joined"), task = joined.substring(joined.lastIndexOf('|') + 1);
        // A's task description must become identical to B's within 30 s, ids and folders included.
        if (!AppHost.waitFor(() -> tasks().equals(task), 30000)) throw new AssertionError("A has not " + task);
        return b;
    }

    /** The task list (task manager, 任务列表) once every task is set up, or after 30 s. */
    static String taskList(MainActivity main) {
        // Waits up to 30 s for every task's completed flag and reads the screen even if some never
        // complete; with no tasks allMatch is true at once.
        AppHost.waitFor(() -> TaskManager.tasks.values().stream().allMatch(t -> t.completed), 30000);
        return AppHost.screen(AppHost.openList(main));
    }

    /** This device's tasks: name, mode, device ids, folders. */
    static String tasks() {
        // Tasks are joined in the map's iteration order, each ending with ';'; with no tasks the
        // result is the empty string.
        String s = "";
        for (SyncTask t : TaskManager.tasks.values())
            s += t.taskName + " " + t.mode + " " + t.sourceDeviceId + ">" + t.targetDeviceId + " " + t.sourcePath + ">" + t.targetPath + ";";
        return s;
    }

    /** What the QR image shows, read as a camera would. */
    static String qrText(ImageView view) throws Exception {
        // The view must hold a BitmapDrawable, and its pixels feed the ZXing QR reader.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // decode throws NotFoundException when no QR code is found in the image.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    static void put(Path dir, String name, Object text) throws IOException {
        // Writes name.tmp and atomically renames it to name, so a reader that sees the file sees
        // all of it; String.valueOf turns null into 'null'.
        Files.move(Files.writeString(dir.resolve(name + ".tmp"), String.valueOf(text)), dir.resolve(name), StandardCopyOption.ATOMIC_MOVE);
    }

    /** On B: waits for A's file name. */
    static String await(String name) throws IOException {
        return await(DIR, name, null);
    }

    /** Waits up to 2 minutes (running this device's main looper, while the other JVM lives) for the file name, and returns its text. */
    static String await(Path dir, String name, Process other) throws IOException {
        Path f = dir.resolve(name);
        // Stops early if the other JVM has died, and the missing file then fails with 'no' plus
        // the name; on B other is null, so only the 2 minutes end the wait.
        AppHost.waitFor(() -> Files.exists(f) || other != null && !other.isAlive(), 120000);
        if (!Files.exists(f)) throw new AssertionError("no " + name);
        // Files stay after they are read, so awaiting the same name again returns the same text at
        // once.
        return Files.readString(f);
    }

    /** Device A's handle on B: close() kills B and shows B's output. */
    record Peer(Path dir, Process process) implements AutoCloseable {
        String await(String name) throws IOException { return SecondDevice.await(dir, name, process); }

        void put(String name, Object text) throws IOException { SecondDevice.put(dir, name, text); }

        @Override
        public void close() throws IOException {
            // B is killed without waiting for it to exit, then its output is printed with '[B] '
            // at the start of each line.
            process.destroyForcibly();
            System.out.println(Files.readString(dir.resolve("out")).replaceAll("(?m)^", "[B] "));
            // The exchange files are deleted before the directory that holds them.
            for (File f : dir.toFile().listFiles()) f.delete();
            dir.toFile().delete();
        }
    }

    /** Starts device B running step, with the JVM settings surefire gave device A. */
    static Peer launch(String step) throws IOException {
        Path dir = Files.createTempDirectory("device-b");
        // B runs on A's own java binary and class path.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        // Only these properties are passed on, each only when A has it set.
        for (String k : new String[] {"robolectric.usePreinstrumentedJars", "jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"})
            if (System.getProperty(k) != null) cmd.add("-D" + k + "=" + System.getProperty(k));
        // JUnitCore runs this class's run test, which then picks the step method.
        cmd.addAll(List.of("-Dstep=" + step, "-Dpeer.dir=" + dir, "org.junit.runner.JUnitCore", SecondDevice.class.getName()));
        // Standard error is merged into standard output, and both go to the out file that close
        // prints.
        return new Peer(dir, new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out").toFile()).start());
    }
}
