/*
 * Stand-in for the UMSnsService social-share service, which can't be had here.
 * It hands the text to Android's own share sheet (an ACTION_SEND chooser).
 */
package com.umeng.api.sns;

import android.content.Context;
import android.content.Intent;

public class UMSnsService {

	// the callers pass null as the third argument; it is not used
	public static void share(Context context, String text, Object extra) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, "分享"));
	}
}
