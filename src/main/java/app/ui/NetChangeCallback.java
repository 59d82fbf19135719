/*
 * Turns system network changes into delayed NetStatus and NetStatusCheck events, which NetManager
 * subscribes to. It also reports the active network's transport as a display label.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import app.core.EventCenter;
import net.evralio.ccnas.BaseActivity;

public final class NetChangeCallback
        extends ConnectivityManager.NetworkCallback {
    
    public static boolean firstCallback = true;
    
    /**
     * Checks Wi-Fi, then cellular, then Ethernet, so a network with several transports gets the
     * first match. With no active network, or with any other transport, the no-network label is
     * returned.
     */
    public static String getNetworkType() {
        ConnectivityManager cmr = (ConnectivityManager) BaseActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cmr.getNetworkCapabilities(cmr.getActiveNetwork());
        
        if (capabilities == null)
            return "无网络";
        
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            return "WIFI";
        
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            return "移动网络";
        
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            return "有线网络";
        
        return "无网络";
    }
    
    @SuppressLint("WrongConstant")
    public void onNetworkChanged() {
        // firstCallback is static, so only the first callback in the whole process is skipped, not
        // one per instance.
        if (firstCallback) {
            firstCallback = false;
            return;
        }
        
        // Schedules a refresh after 5 s and a second check after 40 s. delayEvent drops repeats
        // while each is pending, so a burst of callbacks gives one of each.
        EventCenter.delayEvent("NetStatus", 5000);
        EventCenter.delayEvent("NetStatusCheck", 40000);
    }
    
    @SuppressLint("WrongConstant")
    @Override
    public void onCapabilitiesChanged(@NonNull Network network,
                                      @NonNull NetworkCapabilities capabilities) {
        super.onCapabilitiesChanged(network, capabilities);
        onNetworkChanged();
    }
    
    @SuppressLint("WrongConstant")
    @Override
    public void onLost(@NonNull Network network) {
        super.onLost(network);
        onNetworkChanged();
    }
    
    
}
