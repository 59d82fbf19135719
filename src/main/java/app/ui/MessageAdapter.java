/*
 * Renders a list of message JSON objects as rows from the view_msg_brief layout, each showing a
 * title, a content line and an icon. getView reuses convertView when one is given and inflates a
 * new row otherwise. The click handler a row gets depends on whether its item carries a url, and
 * the icon depends on the item's icon field.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import net.evralio.ccnas.R;

/**
 * Items are supplied through the inherited ArrayAdapter methods and must be JSONObject instances,
 * because getView casts each one.
 */
public final class MessageAdapter extends ArrayAdapter {
    public static final int defaultType = 0;
    public final Context context;

    public MessageAdapter(@NonNull Context context) {
        super(context, R.layout.view_msg_brief);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.view_msg_brief, parent, false);
        } else
            view = convertView;
        TextView title = view.findViewById(R.id.title);
        TextView content = view.findViewById(R.id.content);
        ImageView icon = view.findViewById(R.id.icon);
        JSONObject item = (JSONObject) getItem(position);
        // An item with a url key gets a ClickAction built with the url and 2. Any other item gets
        // a ClickActionListener built with its detail string and 1. Both branches fill the title
        // and content the same way.
        if (item.containsKey("url")) {
            String url = item.getString("url");

            title.setText(item.getString("title"));
            content.setText(item.getString("content"));
            view.setOnClickListener(new ClickAction(this, url, 2));
        } else {
            title.setText(item.getString("title"));
            content.setText(item.getString("content"));
            view.setOnClickListener(new ClickActionListener(this, item.getString("detail"), 1));
        }
        String imageType = item.getString("icon");
        // A missing or empty icon becomes "msg". Like any value other than mail or tips, it gets the
        // outline icon.
        if (imageType == null || imageType.isEmpty())
            imageType = "msg";
        if (imageType.equals("mail"))
            icon.setImageResource(R.drawable.baseline_email_32);
        else if (imageType.equals("tips"))
            icon.setImageResource(R.drawable.baseline_lightbulb_circle_32);
        else
            icon.setImageResource(R.drawable.baseline_error_outline_32);
        return view;
    }
}
