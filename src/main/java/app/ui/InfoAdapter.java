/*
 * List adapter for help-sheet rows: each JSONObject supplies the title and content strings for the
 * two text views, and tapping a row opens a dialog through ShowHtmlDialogListener, which carries
 * the row's position.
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

import net.evralio.ccnas.R;

public final class InfoAdapter extends ArrayAdapter<JSONObject>{
    public final Context context;
    public InfoAdapter(@NonNull Context c) {
        super(c, R.layout.help_sheet_entry);
        context=c;
    }

    @NonNull
    @Override
    public View getView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        // Recycled views are reused, so the texts and the click listener are set again on each
        // call for the current position.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.help_sheet_entry, viewGroup, false);
        }
        TextView headerView=view.findViewById(R.id.header);
        TextView contentView=view.findViewById(R.id.content);
        JSONObject item=getItem(i);
        String header=item.getString("title");
        String content=item.getString("content");
        headerView.setText(header);
        contentView.setText(content);
        view.setOnClickListener(new ShowHtmlDialogListener(this,i));
        return view;
    }
}
