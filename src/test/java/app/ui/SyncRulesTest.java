/*
 * Robolectric tests that drive the sync classes directly, with no screens. setUp subscribes one
 * EventCenter listener that queues the PacketReader of each RevNetData event, or just the name of
 * a SocketError, and next() waits up to five seconds for the next entry, so replies are checked in
 * the order they were sent. read() renders a reply as its type and chosen fields so one string
 * comparison checks a whole packet. TaskManager, DeviceManager and Config are used statically, so
 * what one test puts there can remain for the next.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.*;
import com.alibaba.fastjson.JSONObject;
import java.io.*;
import java.net.*;
import java.util.Arrays;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import app.core.*;
import app.socket.*;
import net.evralio.ccnas.BaseActivity;

/** Rules the sync rests on: the file-type filter, task status codes, FileTransfer's folder bound, packet format, TcpClient framing. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    static final LinkedBlockingQueue<Object> got = new LinkedBlockingQueue<>();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Set first because code such as LocaleHelper.init reads BaseActivity.appContext.
        BaseActivity.appContext = app;
        EventCenter.register("RulesTest", (name, value) -> got.add(name.equals("RevNetData") ? value : name));
        EventCenter.subscribe("RevNetData", "RulesTest");
        EventCenter.subscribe("SocketError", "RulesTest");
        // Emptied after subscribing, so entries from an earlier test are never read as this test's
        // replies.
        got.clear();
    }

    /**
     * Every task here has id 1 and target 8; tests vary only the source and the type list.
     */
    static SyncTask task(int source, String types) {
        SyncTask t = new SyncTask();
        t.taskId = 1;
        t.sourceDeviceId = source;
        t.targetDeviceId = 8;
        t.fileTypes = types;
        return t;
    }

    static PacketReader next() throws Exception {
        return (PacketReader) got.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Codes: s string, b unsigned byte, h unsigned short, i int, anything else long. For a type -3
     * reply holding 1, 2, 1, read(r, "i", "b", "b") gives "-3 1 2 1".
     */
    static String read(PacketReader r, String... kinds) {
        String s = "" + r.type;
        for (String k : kinds) s += " " + (k.equals("s") ? r.readString() : k.equals("b") ? r.readUnsignedByte() : k.equals("h") ? r.readUnsignedShort()
                : k.equals("i") ? r.readInt() : r.readLong());
        return s;
    }

    static void connect(int id) {
        DeviceInfo d = new DeviceInfo();
        // Registers the id with a TcpClient aimed at port 0, so a lookup of that id in
        // DeviceManager finds an entry.
        d.connection = new TcpClient("localhost", 0);
        DeviceManager.deviceMap.put(id, d);
    }

    @Test
    public void fileTypeFilterMatchesTheLastSuffixExactly() {
        // An empty list allows any name; otherwise only the text after the last dot of the last
        // path part counts, case-sensitively, so "a." and "README" fail.
        assertTrue(task(0, "").isFileTypeAllowed("any/name"));
        SyncTask t = task(0, "jpg,png");
        assertTrue(t.isFileTypeAllowed("a/b.jpg") && t.isFileTypeAllowed("x.tar.png"));
        for (String no : new String[] {"b.JPG", "a.jpg.txt", "d.jpg/noext", "a.", "README"}) assertFalse(no, t.isFileTypeAllowed(no));
    }

    @Test
    public void statusCodesInOrderLimitNetworkStorageMobilePairingReadyCompleted() {
        // app.id matches the task's source of 7; a task with source 5, checked below, gets code 7
        // instead.
        Config.setValue("app.id", 7);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_NETWORK_STATE);
        // A taskCount of 1 against two tasks in TaskManager gives code 8 first; removing task 2
        // lets the later checks through.
        BaseActivity.userInfo = JSONObject.parseObject("{\"taskCount\":1}");
        SyncTask t = task(7, "");
        TaskManager.tasks.put(1, t);
        TaskManager.tasks.put(2, task(7, ""));
        assertEquals("8 任务数超出限制", t.getStatusCode() + " " + t.getStatusText(0));
        TaskManager.tasks.remove(2);
        assertEquals(7, task(5, "").getStatusCode());
        // With write storage denied the code is 2; it is granted again to reach the next rule.
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("2 缺少存储权限", t.getStatusCode() + " " + t.getStatusText(0));
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // A cellular active network gives code 3 until task 1's own task.1.lte setting is 1.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertEquals("3 移动网络下暂停同步", t.getStatusCode() + " " + t.getStatusText(0));
        Config.setValue("task.1.lte", 1);
        // Only device 7 connected gives 4; connecting target 8 as well gives 5.
        connect(7);
        assertEquals("4 等待对方连接", t.getStatusCode() + " " + t.getStatusText(0));
        connect(8);
        assertEquals("5 同步中", t.getStatusCode() + " " + t.getStatusText(0));
        // peerStatus 2 changes only the text; the code is not asserted here.
        t.peerStatus = 2;
        assertEquals("对方缺少存储权限", t.getStatusText(0));
        // With completed set, the same connected state gives 6.
        t.completed = true;
        assertEquals("6 同步完成", t.getStatusCode() + " " + t.getStatusText(0));
    }

    @Test
    public void fileTransferRefusesPathsOutsideItsFolder() throws Exception {
        File base = java.nio.file.Files.createTempDirectory("ft").toFile(), root = new File(base, "root");
        // root2 starts with root's name, so a path into it passes a plain string-prefix check; it
        // must still be refused like ../escape.txt.
        new File(base, "root2").mkdirs();
        root.mkdirs();
        new File(base, "victim").createNewFile();
        connect(9);
        FileTransfer ft = new FileTransfer(1, 9, 2, root.getPath());
        for (String outside : new String[] {"../escape.txt", "../root2/x.txt"}) {
            ft.openFile(outside, 0, 1);
            // After type -3 come the int 1 given to the constructor, a byte 2, and the answer
            // byte: 1 for these refusals, 0 for an accepted file.
            assertEquals("-3 1 2 1", read(next(), "i", "b", "b"));
        }
        ft.ensureDir("../made", 0);
        ft.deleteRecursive("../victim");
        ft.renameFile("../victim", "moved");
        // base still lists only its three entries and root stays empty: nothing was made, deleted
        // or moved outside root.
        assertEquals("[root, root2, victim] []", Arrays.toString(Arrays.stream(base.list()).sorted().toArray()) + " " + Arrays.toString(root.list()));

        // A type-10 packet with a count of 2 and two name and long pairs, the first pointing
        // outside root.
        PacketWriter w = new PacketWriter((byte) 10);
        w.writeShort(2);
        w.writeString("../victim");
        w.writeLong(0);
        w.writeString("in.txt");
        w.writeLong(0);
        byte[] bin = w.toBytes();
        // Slicing off the four length bytes, the type byte and the trailing byte leaves the body
        // PacketReader reads.
        ft.requestMissingFiles(new PacketReader(null, (byte) 10, Arrays.copyOfRange(bin, 5, bin.length - 1)));
        // The type -10 answer lists one name, in.txt; the outside path is dropped.
        assertEquals("-10 1 2 1 in.txt", read(next(), "i", "b", "h", "s"));
        // A path inside root whose sub folder does not exist yet is accepted with 0 and opened as
        // a .cctmp temp file.
        ft.openFile("sub/ok.txt", 1000, 1);
        assertEquals("-3 1 2 0", read(next(), "i", "b", "b"));
        assertTrue(new File(root, "sub/ok.txt.cctmp").exists());
    }

    @Test
    public void fileTransferAnswersTwoForWhatItCannotTakeAndOutlivesItsTask() throws Exception {
        File root = java.nio.file.Files.createTempDirectory("ft").toFile();
        new File(root, "f.txt").createNewFile();
        connect(9);
        FileTransfer ft = new FileTransfer(77, 9, 2, root.getPath()); // no task 77 here
        ft.openFile("f.txt/x.txt", 1000, 1); // a file stands where the folder should be: no temp file
        assertEquals("-3 77 2 2", read(next(), "i", "b", "b"));
        ft.openFile("new.bin", 1000, Long.MAX_VALUE / 2); // a new file larger than the free space
        assertEquals("-3 77 2 2", read(next(), "i", "b", "b"));
        // Neither refusal left a file or folder behind.
        assertEquals("[f.txt]", Arrays.toString(root.list()));
        ft.openFile("a.txt", 1000, 1);
        assertEquals("-3 77 2 0", read(next(), "i", "b", "b"));
        // Closing without finishing removes the temp file.
        ft.closeFile();
        assertEquals("[f.txt]", Arrays.toString(root.list()));
        ft.openFile("a.txt", 1000, 1);
        next();
        ft.writeChunk(new byte[] {'x'});
        ft.finishFile();
        // finishFile reports type -6 and a.txt then holds the one written byte, though TaskManager
        // has no task 77.
        assertEquals("-6 77 2", read(next(), "i", "b"));
        assertEquals(1, new File(root, "a.txt").length());
    }

    @Test
    public void senderKeepsAFileThePeerCannotTakeAndFolderDeletesAtOnce() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("sft").toFile(), f = new File(dir, "keep.txt"), sub = new File(dir, "sub");
        java.nio.file.Files.writeString(f.toPath(), "data");
        SyncTask t = task(7, "");
        t.targetPath = dir.getPath();
        TaskManager.tasks.put(1, t);
        // deleteOnSynced is on for task 1, yet the refused file must stay.
        Config.setValue("task.1.deleteOnSynced", 1);
        SyncFileTransfer out = new SyncFileTransfer(t, 8, 1);
        out.currentFile = f;
        out.inputStream = new FileInputStream(f);
        out.handleEvent(2); // the peer answered 2: too little space
        // handleEvent(2) released the input stream without deleting the file.
        assertTrue(f.exists() && out.inputStream == null);
        TaskManager.tasks.remove(1);

        new File(sub, "in").mkdirs();
        new File(sub, "in/a").createNewFile();
        DirectoryWatcher w = new DirectoryWatcher(t, 2);
        long start = System.currentTimeMillis();
        w.deleteRecursively(sub.getPath());
        assertTrue(!sub.exists() && System.currentTimeMillis() - start < 1000); // no retries once gone
        w.stopAllWatchers();
    }

    @Test
    public void packetWriterAndReaderRoundTrip() {
        PacketWriter w = new PacketWriter((byte) -3);
        // 200 and 65535 exceed the signed byte and short ranges, so reading them back checks
        // unsigned decoding.
        w.writeByte(200);
        w.writeShort(65535);
        w.writeInt(-2);
        w.writeLong(0x8877665544332211L);
        w.writeString("同步/a b.txt");
        byte[] bin = w.toBytes();
        // The length prefix counts the whole frame, header and trailing byte included.
        assertEquals(bin.length, TimeUtil.parseLength(bin));
        assertEquals(0, bin[bin.length - 1]);
        PacketReader r = new PacketReader(null, bin[4], Arrays.copyOfRange(bin, 5, bin.length - 1));
        // The final int read lies past the written fields and yields 0.
        assertEquals("-3 200 65535 -2 " + 0x8877665544332211L + " 同步/a b.txt 0", read(r, "b", "h", "i", "l", "s", "i"));
    }

    static byte[] frame(int type, String body) {
        PacketWriter w = new PacketWriter((byte) type);
        w.writeString(body);
        return w.toBytes();
    }

    @Test
    public void tcpClientSplitsJoinedFramesAndJoinsSplitOnes() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TcpClient client = new TcpClient("127.0.0.1", ss.getLocalPort());
            Socket peer = ss.accept();
            OutputStream out = peer.getOutputStream();
            // Zeroed so the later check proves that received data updated it.
            client.lastActiveTime = 0;
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            // Three frames in one write must be split apart; the type-127 frame with an empty body
            // is absent from the expected list.
            for (byte[] f : new byte[][] {frame(10, "first"), frame(127, ""), frame(4, "second")}) joined.write(f);
            out.write(joined.toByteArray());
            // The fourth frame arrives one byte at a time, flushed with a pause, so the client
            // must join many reads.
            for (byte x : frame(-6, "third")) {
                out.write(x);
                out.flush();
                Thread.sleep(5);
            }
            for (String want : new String[] {"10 first", "4 second", "-6 third"}) assertEquals(want, read(next(), "s"));
            assertTrue(client.lastActiveTime > 0);
            byte[] bad = frame(4, "bad");
            // A last byte other than 0 must end in a SocketError event instead of a packet.
            bad[bad.length - 1] = 1;
            out.write(bad);
            out.flush();
            assertEquals("SocketError", got.poll(5, TimeUnit.SECONDS));
            peer.close();
        }
    }
}
