/*
 * Shows task templates in a list. Each row gets the item's title and description, and its fullPath
 * shown through UiUtils.replaceStoragePaths. A click on the row opens a TaskOpenListener that
 * carries the title, type, types and fullPath.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import net.evralio.ccnas.CreateTaskByTemplActivity;
import net.evralio.ccnas.R;

public final class CreateTaskTemplAdapter extends ArrayAdapter {
   public final CreateTaskByTemplActivity activity;

   public CreateTaskTemplAdapter(@NonNull CreateTaskByTemplActivity activity) {
      super(activity, R.layout.task_templ_item);
      this.activity = activity;
   }

   @Override
   @NonNull
   public final View getView(int position, @Nullable View view, @NonNull ViewGroup parent) {
      // A recycled row is reused, and its texts and click listener are overwritten for the new
      // item.
      if (view == null) {
         view = LayoutInflater.from(this.activity).inflate(R.layout.task_templ_item, parent, false);
      }

      TextView titleView = view.findViewById(R.id.title);
      TextView desc = view.findViewById(R.id.desc);
      TextView path = view.findViewById(R.id.path);
      JSONObject item = (JSONObject)this.getItem(position);
      String title = item.getString("title");
      String message = item.getString("desc");
      int type = item.getInteger("type");
      String types = item.getString("types");
      // fullPath does not come from the server; the getTaskTempl handler adds it only for
      // templates whose path exists under external storage.
      String fullPath = item.getString("fullPath");
      titleView.setText(title);
      desc.setText(message);
      path.setText(UiUtils.replaceStoragePaths(fullPath));
      view.setOnClickListener(new TaskOpenListener(this, title, type, types, fullPath));
      return view;
   }
}
