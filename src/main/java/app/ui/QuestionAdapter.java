/*
 * Shows questions stored as JSON objects, one row per item with title, creation time and answer
 * time. Tapping a row opens the full question and answer through an AnswerClickListener built
 * during binding.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import app.core.TimeUtil;
import net.evralio.ccnas.R;

public final class QuestionAdapter extends ArrayAdapter{
  
  public final Context context;

  public QuestionAdapter(@NonNull Context context) {
    super(context, R.layout.view_question_brief);
    this.context = context;
  }

  @NonNull
  @Override
  public final View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) 
  {
    if (convertView == null) 
    {
      convertView = LayoutInflater.from(context).inflate(R.layout.view_question_brief, parent, false);
    }
    TextView title = convertView.findViewById(R.id.name);
    TextView createTime = convertView.findViewById(R.id.createTime);
    TextView answerTime = convertView.findViewById(R.id.answerTime);
    JSONObject item = (JSONObject)getItem(position);

    String qTitle = item.getString("title");
    // Times are read as longs and formatted by TimeUtil; an answerTime of 0 means no answer yet.
    long questionTime = item.getLong("createTime");
    long ansTime = item.getLong("answerTime");
    
    String questionTimeText = TimeUtil.formatTime(questionTime);
    // With no answer, both the time column and the answer text fall back to the noAnswer string.
    String answerTimeText = ansTime == 0 ? context.getString(R.string.noAnswer) : TimeUtil.formatTime(ansTime);
    String answerText = ansTime == 0 ? context.getString(R.string.noAnswer) : item.getString("answer");
    
    title.setText( qTitle );
    createTime.setText(questionTimeText);
    answerTime.setText(answerTimeText);
    // A new listener is attached on every bind, replacing the one left on a recycled row.
    convertView.setOnClickListener( new AnswerClickListener(this,qTitle,questionTimeText,item,ansTime,answerTimeText,answerText) );
    return convertView;
  }
}
