/*
 * Builds the app's main screen as a five-tab host, each tab running its own child activity, and
 * reports a page-view hit to a stats URL whenever the user switches tabs. At creation it also
 * starts a background fetch of a server message, restores the download tasks through
 * Utils.InitDownloader, and registers connectivity and package-added receivers. The receivers are
 * kept in Utils statics so that onDestroy unregisters the same instances. GetDataTask fetches on a
 * worker thread and posts a status-bar notification on the UI thread only when both a title and a
 * body came back.
 */
package prilafen.xdf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Xdfplat_androidActivity extends TabActivity {

	/**
	 * Assigned before super.onCreate, so other code sees the newest instance of this activity.
	 */
	public static Activity sm_activity = null;
	public static final String TAB_RECOMMEND = "tab_recommend";
	public static final String TAB_RANK = "tab_rank";
	public static final String TAB_TOPIC = "tab_topic";
	public static final String TAB_CATEGORY = "tab_category";
	public static final String TAB_MORE = "tab_more";
	private TabHost m_tabHost;

	private NotificationManager updateNotificationManager = null; // 通知栏
	private Notification updateNotification = null; // 通知
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		sm_activity = this;
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		m_tabHost = this.getTabHost();
		m_tabHost.addTab(m_tabHost
				.newTabSpec(TAB_RECOMMEND)
				.setIndicator(
						new TabView(this, R.drawable.xian,
								R.drawable.xian_link))
				.setContent(new Intent(this, RecommendActivity.class)));
		m_tabHost.addTab(m_tabHost
				.newTabSpec(TAB_RANK)
				.setIndicator(
						new TabView(this, R.drawable.ranking,
								R.drawable.ranking_link))
				.setContent(new Intent(this, RankActivity.class)));
		m_tabHost.addTab(m_tabHost
				.newTabSpec(TAB_TOPIC)
				.setIndicator(
						new TabView(this, R.drawable.zhuan, R.drawable.zhuan_link))
				.setContent(new Intent(this, TopicActivity.class)));
		m_tabHost
		.addTab(m_tabHost
				.newTabSpec(TAB_CATEGORY)
				.setIndicator(
						new TabView(this, R.drawable.fl, R.drawable.fl_link))
				.setContent(new Intent(this, CategoryActivity.class)));
		m_tabHost
				.addTab(m_tabHost
						.newTabSpec(TAB_MORE)
						.setIndicator(
								new TabView(this, R.drawable.more,
										R.drawable.more_link))
						.setContent(new Intent(this, More_Activity.class)));
		// The listener is attached after all tabs are added, so the initial selection of the first
		// tab does not send a hit; only later switches do.
		m_tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// The image cache is cleared on every switch, before the matching hit is sent.
				ImageDownloadTask.ClearCacheImage();
				if (tabId.equals(TAB_RECOMMEND)) {
					try {
						// The tab label is URL-encoded as UTF-8 so non-ASCII text survives in the
						// query string; UTF-8 is always supported, so the catch block does not run
						// in practice.
						new UrlGetTask(
								"http://stats.example/apps/pvcounts.php?sys=1&url="
										+ URLEncoder.encode("首页", "UTF-8"))
								.execute();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (tabId.equals(TAB_RANK)) {
					try {
						new UrlGetTask(
								"http://stats.example/apps/pvcounts.php?sys=1&url="
										+ URLEncoder.encode("排行榜", "UTF-8"))
								.execute();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (tabId.equals(TAB_TOPIC)) {
					try {
						new UrlGetTask(
								"http://stats.example/apps/pvcounts.php?sys=1&url="
										+ URLEncoder.encode("专题", "UTF-8"))
								.execute();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (tabId.equals(TAB_CATEGORY)) {
					try {
						new UrlGetTask(
								"http://stats.example/apps/pvcounts.php?sys=1&url="
										+ URLEncoder.encode("分类", "UTF-8"))
								.execute();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (tabId.equals(TAB_MORE)) {
					try {
						new UrlGetTask(
								"http://stats.example/apps/pvcounts.php?sys=1&url="
										+ URLEncoder.encode("更多", "UTF-8"))
								.execute();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// The message fetch runs asynchronously, while the download list is restored synchronously
		// before the receivers start listening.
		new GetDataTask().execute();
		Utils.InitDownloader(this);
		Utils.networkReceiver = new NetworkReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);    
		this.registerReceiver(Utils.networkReceiver, filter);
        Utils.installReceiver = new AppInstallReceiver();
        IntentFilter filterInstallFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a "package:" data URI, so without this scheme the filter
        // would match none of them.
        filterInstallFilter.addDataScheme("package");
        this.registerReceiver(Utils.installReceiver, filterInstallFilter);
	}
	
	 @Override
	    protected void onResume() {
		    super.onResume();
		    MobclickAgent.onResume(this);
        }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the instances stored in Utils by onCreate.
        unregisterReceiver(Utils.networkReceiver);
        unregisterReceiver(Utils.installReceiver);
        super.onDestroy();
    }

	private class GetDataTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Written on the worker thread and read in onPostExecute; AsyncTask makes these writes
		 * visible on the UI thread.
		 */
		private String mText;
		private String mTitle;

		protected Boolean doInBackground(Object... params) {
			boolean bResult = true;
			 try {
	                JSONArray jSonMessage = new JSONArray(
	                        Utils.ConvertStreamToString(new java.net.URL("http://stats.example/apps/sendmess.php?getmess").openStream()));
	                // Expects a shape like [{"mess":[{"title":"t","body":"b"}]}]; an empty array
	                // or a missing key throws JSONException, which makes the result false.
	                JSONObject subJsonObject = jSonMessage.getJSONObject(0).getJSONArray("mess").getJSONObject(0);
	        		 mTitle = subJsonObject.getString("title");
	        		 mText = subJsonObject.getString("body");
		        } catch (MalformedURLException e) {
		            bResult = false;
		            e.printStackTrace();
		        } catch (JSONException e) {
		        	bResult = false;
		            e.printStackTrace();
		        } catch (IOException e) {
		        	bResult = false;
		            e.printStackTrace();
		        }
			return bResult;
		}

		/**
		 * 下载完成时执行，运行在UI线程中
		 */
		protected void onPostExecute(Boolean bResult) {
			// Posts only on success with a non-empty title and body, so a blank server message
			// shows nothing.
			if((bResult == true) && (mTitle != null) && (mTitle.length()>0) && (mText != null) && (mText.length()>0))
			{
				updateNotificationManager = (NotificationManager) Xdfplat_androidActivity.this
						.getSystemService(NOTIFICATION_SERVICE);
				updateNotification = new Notification();
				updateIntent = new Intent(Xdfplat_androidActivity.this,
						Xdfplat_androidActivity.class);
				// CLEAR_TOP with SINGLE_TOP makes a tap bring back the existing instance of this
				// activity instead of stacking a new one.
				updateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				updateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				updatePendingIntent = PendingIntent.getActivity(
						Xdfplat_androidActivity.this, 0, updateIntent, 0);
				updateNotification.icon = R.drawable.ic_launcher;
				updateNotification.tickerText = "新东方";
				// AUTO_CANCEL removes the notification once it is tapped; because notify uses id
				// 0, a later message replaces the earlier one.
				updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				updateNotification.setLatestEventInfo(
						Xdfplat_androidActivity.this,
						mTitle, mText, updatePendingIntent);
				// 发出状态栏通知
				updateNotificationManager.notify(0, updateNotification);
			}
			super.onPostExecute(bResult);
		}
	}
}
