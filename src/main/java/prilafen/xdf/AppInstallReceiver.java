/*
 * On every broadcast it receives, whatever the intent's action, rebuilds the installed-app map
 * through Utils so later checks see the change.
 */
package prilafen.xdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 有程序安装后刷新已安装程序列表
public class AppInstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.FreshInstallAppMap(context);
	}
}
