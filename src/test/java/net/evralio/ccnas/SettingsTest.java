/*
 * Checks the settings screen end to end. MainActivity's start launches MyService, then
 * SettingActivity's two checkboxes are toggled. Each change is verified three ways: in the saved
 * app.json, in what BootReceiver starts on a boot broadcast, and in the service intents queued
 * when MainActivity resumes. The ShadowApplication keeps queues of started and stopped service
 * intents, and each getNext call consumes one entry, so the assertions depend on this order of
 * steps.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowApplication;

/** Settings (switches saved in app.json; foreground MyService with its notification; BootReceiver auto start). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static final String SERVICE = MyService.class.getName();
    Application context = RuntimeEnvironment.getApplication();
    ShadowApplication app = shadowOf(context);

    @Test
    public void switchesDriveServiceAndBootStart() throws Exception {
        MainActivity main = AppHost.start();
        // This consumes the start queued by MainActivity, so later getNextStartedService calls see
        // only newer starts.
        assertEquals(SERVICE, name(app.getNextStartedService())); // foreground mode is on by default
        AppHost.tapText(main, "更多");
        AppHost.tapText(AppHost.open(MoreActivity.class), "设置");
        SettingActivity set = AppHost.open(SettingActivity.class);
        CheckBox autoStart = set.findViewById(R.id.checkBoxAutoStart);
        assertTrue(((CheckBox) set.findViewById(R.id.checkBoxDisableAdb)).isChecked() && !autoStart.isChecked());

        AppHost.tap(set, R.id.checkBoxAutoStart);
        assertEquals("已开启开机自动启动", AppHost.dialogText());
        // appJson strips all whitespace, so the compact key matches however the file is formatted.
        // The wait covers a save that lands after the tap returns.
        assertTrue(AppHost.waitFor(() -> appJson().contains("\"autoStart\":1"), 5000));
        assertEquals(SERVICE, boot());
        app.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission denied, the receiver starts nothing and boot returns null. The
        // permission is granted back right after, so later boots are not affected.
        assertNull(boot());
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AppHost.tap(set, R.id.checkBoxDisableAdb); // foreground off takes auto start with it
        assertTrue(AppHost.waitFor(() -> appJson().contains("\"autoStart\":0") && appJson().contains("\"disPreMode\":1"), 5000));
        // The stop intent is looked for only after MainActivity resumes, not right after the tap.
        AppHost.resume(main);
        assertEquals(SERVICE, name(app.getNextStoppedService()));
        AppHost.tap(set, R.id.checkBoxAutoStart);
        assertEquals("已关闭后台常驻，无法开启开机自启", AppHost.dialogText());
        // The refused tap leaves the box unchecked, and a boot broadcast still starts nothing.
        assertFalse(autoStart.isChecked());
        assertNull(boot());

        AppHost.tap(set, R.id.checkBoxDisableAdb);
        AppHost.resume(main);
        assertEquals(SERVICE, name(app.getNextStartedService()));
        // A separate instance is built and created so its foreground notification can be read from
        // its shadow.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        assertEquals("同步服务正在运行", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }

    /** Sends BOOT_COMPLETED to BootReceiver; the service it started, or null. */
    String boot() {
        // Calls onReceive directly with the application context rather than broadcasting. Any
        // startService it makes lands in the shadow's started-service queue.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        return name(app.getNextStartedService());
    }

    static String name(Intent i) {
        // Gives null when nothing was queued; otherwise the target class name, which is compared
        // with SERVICE.
        return i == null ? null : i.getComponent().getClassName();
    }

    String appJson() {
        try {
            // Reads the app's private app.json and removes every whitespace character. A missing
            // or unreadable file gives an empty string, so waitFor simply keeps polling.
            return new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath("app.json").toPath())).replaceAll("\\s", "");
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
