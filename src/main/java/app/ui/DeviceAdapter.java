/*
 * Lists the known devices. refresh copies DeviceManager's device map into the adapter sorted by
 * name, and getView binds each DeviceInfo to a row showing name, first and last times, a brand
 * icon and an ownership status. Each row's operate button gets a ClickAction of kind 0, which
 * starts device removal, so this adapter must be created with a DeviceListActivity as its context.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Comparator;
import java.util.LinkedList;

import net.evralio.ccnas.BaseActivity;
import net.evralio.ccnas.R;

public final class DeviceAdapter extends ArrayAdapter {

    public static final int defaultFlag = 0;
    public final Context context;
    public DeviceAdapter(@NonNull Context context) {
        super(context, R.layout.view_device_brief);
        this.context = context;
    }

    public final void refresh(){
        // The values are copied so that sorting never touches the shared map.
        LinkedList<DeviceInfo> devicesList = new LinkedList<DeviceInfo>( DeviceManager.deviceMap.values() );
        devicesList.sort( Comparator.comparing( FieldGetter.NAME_KEY ) );
        // 刷新控件
        clear();
        // Replaces the whole list at once, so removed devices also disappear.
        addAll(devicesList);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public final View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Rows are recycled; every field is set on each bind so that a reused row never shows
        // stale data.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_device_brief, parent, false);
        }
        // id for name/status/firstTime/lastTime/operate
        TextView name = convertView.findViewById(R.id.textViewDeviceName);
        TextView status = convertView.findViewById(R.id.status);
        TextView firstTime = convertView.findViewById(R.id.firstTime);
        TextView lastTime = convertView.findViewById(R.id.lastTime);
        Button operate = convertView.findViewById(R.id.operate);
		ImageView icon = convertView.findViewById(R.id.imageView);
        DeviceInfo item = (DeviceInfo)getItem(position);
        name.setText(item.name);
        firstTime.setText( item.firstTime );
        lastTime.setText( item.lastTime);
        name.setTooltipText(  String.valueOf(item.deviceId)  );
        // The local device uses this phone's brand icon. Other devices use the brand they reported
        // and are labelled by whether their userId matches the logged-in user.
        if( item.deviceId == BaseActivity.getAppId() ){ 
        	icon.setImageResource(UiUtils.getBrandIconRes(UiUtils.getBrandName()));
            status.setText( R.string.this_device );
        }else{
            icon.setImageResource(UiUtils.getBrandIconRes(item.brand));
            boolean sameUser= item.userId == BaseActivity.getUserID() ;
            if( sameUser ){
                status.setText( R.string.the_same_user );
            }else{
                status.setText( R.string.different_user );
            }
        }
        operate.setOnClickListener( new ClickAction(this,item,0) );
        return convertView;
    }
}
