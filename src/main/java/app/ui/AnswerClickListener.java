/*
 * Opens a detail page for one question row: on click it fills a string-resource HTML template with
 * the question's title, creation time and content, appends a reply block, and passes the finished
 * HTML to WebViewActivity as the "text" extra. QuestionAdapter creates one listener per bound row
 * and hands it the already formatted times and answer.
 */
package app.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import net.evralio.ccnas.R;
import net.evralio.ccnas.WebViewActivity;

public final class AnswerClickListener implements View.OnClickListener {
    
    public final String answer;
    public final long answerTime;
    public final String createTime;
    public final String answerTimeText;
    public final String title;
    public final QuestionAdapter adapter;
    public final JSONObject item;

    public AnswerClickListener(
        QuestionAdapter questionAdapter,
        String title,
        String createTime,
        JSONObject item,
        long answerTime,
        String answerTimeText,
        String answerText
        ) {
        this.adapter = questionAdapter;
        this.title = title;
        this.createTime = createTime;
        this.item =item;
        this.answerTime = answerTime;
        this.answerTimeText = answerTimeText;
        this.answer = answerText;
    }

    @Override
    public final void onClick(View view) {
        // Title and content are HTML-escaped, so a character such as < shows as text and not as
        // markup; createTime is inserted as given.
        String detailHtml = adapter.context.getString(R.string.questionDetailsTemplate  )
                .replace("${TITLE}",TextUtils.htmlEncode(title))
                .replace("${CTIME}",createTime)
                .replace("${CONTENT}",TextUtils.htmlEncode(item.getString("content")));
        detailHtml+="<hr>";
        if( answerTime == 0L ){  //未接受到回复
            detailHtml+=adapter.context.getString(R.string.answerPrompt);
        }else{
            // An answer time of 0 selects the prompt instead; this branch appends the answer block
            // first, then fills its ${ATIME} and ${ANSWER} placeholders.
            detailHtml+=adapter.context.getString(R.string.answerDetails);
            detailHtml = detailHtml
                .replace("${ATIME}",answerTimeText)
                .replace("${ANSWER}",TextUtils.htmlEncode(answer));
        }
        // Newlines are converted last so that line breaks in both content and answer survive:
        // "a\nb" becomes "a<br>b".
        detailHtml = detailHtml.replace("\n", "<br>");
        Intent question = new Intent(adapter.context, WebViewActivity.class);
        question.putExtra("text", detailHtml);
        adapter.context.startActivity(question);
    }
}
