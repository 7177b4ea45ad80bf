/*
 * Checks what the main activity sets up at start. This covers the five tabs and the screen class
 * each tab's Intent opens, and the download_info table in download.db. It also covers the
 * notification built from the server's message, and the page-view count sent when the current tab
 * changes.
 */
package prilafen.xdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TabHost;

import org.junit.Test;

public class StartTest extends AppCase {

	@Test
	public void mainScreenHasFiveTabsAndTheDownloadsTable() {
		TabHost tabHost = main.getTabHost();
		String[] tabs = { Xdfplat_androidActivity.TAB_RECOMMEND, Xdfplat_androidActivity.TAB_RANK,
				Xdfplat_androidActivity.TAB_TOPIC, Xdfplat_androidActivity.TAB_CATEGORY, Xdfplat_androidActivity.TAB_MORE };
		Class<?>[] screens = { RecommendActivity.class, RankActivity.class, TopicActivity.class,
				CategoryActivity.class, More_Activity.class };
		// Tags and screens are paired by index, so both arrays must keep the same order.
		for (int i = 0; i < tabs.length; i++) {
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tabs[i]);
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}

		// Opened read-only straight from the file, so the test sees only what the app has already
		// written; openDatabase throws if download.db was never created.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("download.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table' and name = ?",
				new String[] { "download_info" });
		// sqlite_master lists the database schema, so a count of 1 means the table exists and 0
		// means it was never created.
		assertEquals(1, cursor.getCount());
		cursor.close();
		db.close();
	}

	@Test
	public void serverMessageBecomesNotificationAndTabSwitchCountsPageView() throws Exception {
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the notification that was posted with id 0.
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("学习应用大全", shadowOf(notification).getContentTitle());
		assertEquals("本周新上架十款学习应用", shadowOf(notification).getContentText());

		main.getTabHost().setCurrentTabByTag(Xdfplat_androidActivity.TAB_RANK);
		Host.settle();
		// pvcounts.php counts per url parameter, which for the rank tab is its title 排行榜. Each
		// request adds 1 through merge, so a second switch would make it 2.
		assertEquals(Integer.valueOf(1), server.pageViews.get("排行榜"));
	}
}
