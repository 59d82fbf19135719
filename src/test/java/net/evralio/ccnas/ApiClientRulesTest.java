/*
 * Checks ApiClient two ways: the static code-to-resource table built by initErrorMessages, and a
 * running request against a local HttpServer whose reply decides which dialog or toast the app
 * shows.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import app.core.MainThreadExecutor;
import app.socket.ApiClient;
import app.ui.MainEventHandler;

/** ApiClient maps server error codes 0..28 to their strings, unknown ones to the fallback (the throttle: ThrottleRulesTest). */
@RunWith(RobolectricTestRunner.class)
public class ApiClientRulesTest {
    @Test
    public void errorCodesMapToTheirStrings() {
        ApiClient.Companion.initErrorMessages();
        for (int code = 0; code <= 28; code++)
            assertEquals("err_" + code, RuntimeEnvironment.getApplication().getResources().getResourceEntryName(ApiClient.Companion.getErrorMessages().get(code)));
        // 29 entries, codes 0 to 28, so nothing extra is mapped.
        assertEquals(29, ApiClient.Companion.getErrorMessages().size());
    }

    @Test
    public void unknownCodeShowsTheFallbackMessageAndAnEmptyReplyTheNetworkTip() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // answers the request body
        // Echoing the body means the reply carries code 99, which has no entry in the table.
        echo.createContext("/", ex -> {
            byte[] b = ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        echo.createContext("/empty", ex -> {
            // A length of -1 sends headers with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        echo.start();
        // Constructed for what their constructors set up; the objects themselves are not kept.
        new MainThreadExecutor();
        new MainEventHandler();
        Robolectric.buildActivity(InputActivity.class).create(); // the screen in front
        JSONObject body = new JSONObject();
        body.put("code", 99);
        new ApiClient("http://127.0.0.1:" + echo.getAddress().getPort() + "/x", body).start();
        // waitFor keeps the main looper running, so work the request posts to it can show the
        // dialog.
        assertTrue(AppHost.waitFor(() -> "未知错误(99)".equals(AppHost.dialogText()), 10000));
        new ApiClient("http://127.0.0.1:" + echo.getAddress().getPort() + "/empty", body).start(); // 200 with nothing to read
        assertTrue(AppHost.waitFor(() -> "网络连接失败，请稍后重试".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 10000));
        // Stops at once, with no grace period.
        echo.stop(0);
    }
}
