/*
 * Requests the given address once on a background thread, reads the whole response and discards
 * it; an I/O failure is only printed, never reported back.
 */
package prilafen.xdf;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;

// 在后台请求一次地址（浏览量、下载量统计）
public class UrlGetTask extends AsyncTask<Void, Void, Void> {
	private String mUrl;

	public UrlGetTask(String url) {
		mUrl = url;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Utils.ConvertStreamToString(new URL(mUrl).openStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
