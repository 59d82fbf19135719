/*
 * A started service that, on creation, initializes app state through BaseActivity.initApp and
 * promotes itself to the foreground with a notification on channel "ccnas_service". Tapping the
 * notification opens MainActivity. It does no work per start command and ignores events delivered
 * through EventListener.
 */
package net.evralio.ccnas;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.core.EventListener;


// 保持前台运行的服务
public class MyService extends Service implements EventListener {
    @Override
    public final void onEvent(String type, Object value) {
    }
    
    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported, so any bindService caller gets this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the base Service's default start mode unchanged.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public final void onCreate() {
        super.onCreate();
        
        // 初始化
        BaseActivity.initApp(this);
        
        // 弹出前台消息
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "ccnas_service";
        NotificationChannel channel = new NotificationChannel(
            channelId, "前台服务", NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel whose id already exists does not add a second one, so repeated
        // service creation reuses the same channel.
        manager.createNotificationChannel(channel);
        
        Intent[] intents = {new Intent(this, MainActivity.class)};
        PendingIntent pendingIntent = PendingIntent.getActivities(this,
            0, intents, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.service_running));
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentIntent(pendingIntent);
        // The notification id passed to startForeground must be non-zero; 1 is used here.
        startForeground(1, builder.build());
    }
}
