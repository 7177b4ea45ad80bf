/*
 * On each connectivity broadcast, shows a long toast warning when mobile data is connected and
 * Wi-Fi is not.
 */
package prilafen.xdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State stateWIFI = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();  
		NetworkInfo mobile = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);	// 没有移动网络的设备上为null
		NetworkInfo.State stateMOBILE = (mobile == null) ? NetworkInfo.State.DISCONNECTED : mobile.getState();  
	
		// Example: Wi-Fi DISCONNECTED with mobile CONNECTED shows the warning. Both connected, or
		// no mobile network, shows nothing.
		if(NetworkInfo.State.CONNECTED != stateWIFI && NetworkInfo.State.CONNECTED == stateMOBILE){        
		    //当前使用2G/3G   
			Toast.makeText(context,"您正在使用非wifi网络", Toast.LENGTH_LONG).show();
		} 
	}

}
