package prilafen.xdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainScreenHasFiveTabsAndTheDownloadsTable() {
		Xdfplat_androidActivity main = Robolectric.setupActivity(Xdfplat_androidActivity.class);
		TabHost tabHost = main.getTabHost();
		String[] tabs = { Xdfplat_androidActivity.TAB_RECOMMEND, Xdfplat_androidActivity.TAB_RANK,
				Xdfplat_androidActivity.TAB_TOPIC, Xdfplat_androidActivity.TAB_CATEGORY, Xdfplat_androidActivity.TAB_MORE };
		Class<?>[] screens = { RecommendActivity.class, RankActivity.class, TopicActivity.class,
				CategoryActivity.class, More_Activity.class };
		for (int i = 0; i < tabs.length; i++) {
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tabs[i]);
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}

		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("download.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table' and name = ?",
				new String[] { "download_info" });
		assertEquals(1, cursor.getCount());
		cursor.close();
		db.close();
	}
}
