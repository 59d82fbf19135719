/*
 * Logs in, opens customer service and submits questions with the ask helper. An empty title and
 * content keep the form open with a hint, while a filled one closes it and the list shows the
 * question as unanswered. A second question sent at once is refused by the send throttle with a
 * toast. The vendor server then answers the first question. After the query throttle has passed, a
 * new service screen lists one question whose detail page holds both the question and the answer.
 */
package net.evralio.ccnas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import app.core.TimeUtil;
import app.socket.ApiClient;
import server.VendorServer;

/** Customer service (questions and answers, createQuestion, empty hint, frequent-operation tip). */
@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {
    @Test
    public void askQuestionAndReadAnswer() throws Exception {
        MainActivity main = AppHost.start();
        AppHost.login(main);
        AppHost.tapText(main, "客服");
        ServiceActivity service = AppHost.open(ServiceActivity.class);
        CreateQuestionActivity ask = ask(service, "", "");
        assertEquals("请填写问题标题和内容", AppHost.dialogText());
        // The form stays open, so the empty question was not sent.
        assertFalse(ask.isFinishing());
        ask = ask(service, "Sync stuck", "My photos do not sync.");
        assertTrue(ask.isFinishing());
        AppHost.resume(service);
        assertTrue(AppHost.waitFor(() -> AppHost.screen(service).contains("Sync stuck\n"), 10000));
        assertTrue(AppHost.screen(service).contains("暂无回复"));

        // Asking again at once is refused by the client's throttle, so the server keeps only the
        // first question.
        ask(service, "Again", "Still stuck.");
        assertEquals("操作过于频繁，请稍后再试", ShadowToast.getTextOfLatestToast());
        AppHost.resume(service);
        ListView list = service.findViewById(R.id.listViewService);
        // Answers the top row's question directly on the vendor server, looked up by its id.
        VendorServer.answerQuestion(((JSONObject) list.getItemAtPosition(0)).getIntValue("id"), "Grant storage permission.");

        service.finish();
        // Polls until 3 s have passed since the last queryQuestion send, so the reopened screen
        // queries again and is not throttled.
        AppHost.waitFor(() -> TimeUtil.now() - ApiClient.lastSendTimes.get("queryQuestion") >= 3, 4000);
        AppHost.tapText(main, "客服");
        ServiceActivity again = AppHost.open(ServiceActivity.class);
        assertTrue(AppHost.waitFor(() -> AppHost.screen(again).contains("Sync stuck\n"), 10000));
        // One row only, because the throttled question never reached the server.
        assertEquals(1, ((ListView) again.findViewById(R.id.listViewService)).getCount());
        AppHost.tapText(again, "Sync stuck");
        // The tapped row starts an activity whose text extra carries the question and its answer.
        String page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("text");
        assertTrue(page, page.contains("My photos do not sync.") && page.contains("Grant storage permission."));
    }

    /**
     * Opens the ask form, fills in title and content, taps submit and returns the form so the
     * caller can see whether it closed.
     */
    static CreateQuestionActivity ask(ServiceActivity service, String title, String content) {
        AppHost.tapText(service, "提问");
        CreateQuestionActivity ask = AppHost.open(CreateQuestionActivity.class);
        ((EditText) ask.findViewById(R.id.et_title)).setText(title);
        ((EditText) ask.findViewById(R.id.et_content)).setText(content);
        AppHost.tapText(ask, "提交");
        return ask;
    }
}
