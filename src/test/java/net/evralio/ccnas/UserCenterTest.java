/*
 * Logs in and opens the user center. It checks the account lines shown, then edits the nickname
 * and device name through InputActivity. It checks the changes in the screen, in app.json and in
 * what the server returns on autoLogin. Logging out finishes the screen and shows MainActivity's
 * not-logged-in label.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.core.Config;

/** User center (account fields; nickname and device name edited through InputActivity, saved in app.json and on the server; logout). */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    @Test
    public void userCenterEditsAndLogout() throws Exception {
        MainActivity main = AppHost.start();
        AppHost.login(main);
        AppHost.tapText(main, "账号");
        UserActivity user = AppHost.open(UserActivity.class);
        JSONObject info = BaseActivity.userInfo;
        // The first lines are the user id, the default nickname "user" plus the id, the device
        // name, the registration time, "Free" and "--".
        assertTrue(AppHost.screen(user).startsWith(info.get("userid") + "\nuser" + info.get("userid") + "\nTestPhone\n" + info.get("regTime") + "\nFree\n--\n"));
        assertEquals("2 个任务", LoginTest.text(user, R.id.textTaskCount));

        edit(user, "修改昵称", "Alice");
        edit(user, "修改设备名", "Alice Phone");
        assertEquals("Alice Alice Phone", LoginTest.text(user, R.id.textNickname) + " " + LoginTest.text(user, R.id.textAppName));
        // app.json is matched with "AlicePhone" without the space, while the server's answer keeps
        // it. The wait covers saving locally and on the server.
        assertTrue(AppHost.waitFor(() -> AppHost.file("app.json").contains("\"name\":\"AlicePhone\"")
                && AppHost.file("app.json").contains("\"nickname\":\"Alice\"") && seen().equals("Alice Alice Phone"), 10000));

        AppHost.tap(user, R.id.buttonLogout);
        // The logout tap finishes the screen and clears the logged-in flag.
        assertTrue(user.isFinishing() && !BaseActivity.loggedIn);
        AppHost.resume(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNotLogin).getVisibility());
    }

    /** The nickname and device name the server has for this device. */
    static String seen() {
        try {
            // Logs in again with the device id and login code stored in Config, and reads back the
            // first device's name.
            JSONObject r = AppHost.post("autoLogin", "deviceID", Config.getInt("app.id"), "loginCode", Config.getString("app.loginCode"));
            return r.getJSONObject("userInfo").get("nickname") + " " + r.getJSONArray("deviceList").getJSONObject(0).get("deviceName");
        } catch (Exception e) {
            // Checked exceptions are wrapped so seen() can be called inside waitFor's lambda.
            throw new AssertionError(e);
        }
    }

    /** Taps an edit button, types text into InputActivity and confirms. */
    static void edit(UserActivity user, String button, String text) {
        AppHost.tapText(user, button);
        InputActivity input = AppHost.open(InputActivity.class);
        ((EditText) input.findViewById(R.id.editTextEditor)).setText(text);
        AppHost.tapText(input, "确定");
        // Passes InputActivity's result back to the user screen, which applies the edit.
        AppHost.returnResult(user, input);
    }
}
