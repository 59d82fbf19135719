/*
 * Static helpers on whole epoch seconds. now() feeds markTime and isRecent, which share one map of
 * the last mark per key under the class lock; the rest are a four-byte length decoder, a
 * main-thread check and id generators.
 */
package app.core;

import android.os.Looper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Random;

public final class TimeUtil {

    public static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS");
    public static final Random random = new Random();

    // last time (seconds) per key
    private static final HashMap<String, Long> lastTimes = new HashMap<>();

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // epoch seconds -> "yyyy-MM-dd HH:mm:ss"
    public static String formatTime(long time) {
        // The shared formatter adds milliseconds; cutting at 19 characters drops the space and
        // them, in the device's default zone.
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(time), ZoneId.systemDefault()).format(dateTimeFormatter).substring(0, 19);
    }

    // int32 little-endian, as PacketWriter.toBytes writes the frame length
    public static int parseLength(byte[] data) {
        // Needs at least four bytes. E.g. {0x2C, 0x01, 0, 0} gives 44 + 256 = 300; a top byte of
        // 0x80 or more makes the result negative.
        return (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
    }

    public static synchronized void markTime(String key) {
        lastTimes.put(key, now());
    }

    // true when key was marked less than seconds ago
    public static synchronized boolean isRecent(String key, int seconds) {
        Long last = lastTimes.get(key);
        // now() truncates to whole seconds: marked at 100 and checked at 102 with 3 is recent, at
        // 103 it is not; with 0 nothing is ever recent.
        return last != null && now() - last < seconds;
    }

    public static boolean isMainThread() {
        // A thread with no Looper gets null here, so it never counts as the main thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    // UI may be touched directly only on the main (foreground) thread; other threads post an event
    public static boolean isForeground() {
        return isMainThread();
    }

    public static String generateState() {
        // toHexString treats the long as unsigned and drops leading zeros, giving one to sixteen
        // hex digits.
        return Long.toHexString(random.nextLong());
    }

    public static String generateTransactionId() {
        return String.valueOf(System.currentTimeMillis());
    }
}
