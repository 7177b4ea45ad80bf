/*
 * Covers the recommend tab: hot words, the ad picture, the topic pager with its dot indicator, and
 * the app list, which loads ten apps a page under a footer row. It also covers the retry after a
 * first page that failed, and which screen each kind of tap opens. The counts and names asserted
 * here follow StubServer's catalog: for example, eight topics and twelve apps in the list.
 */
package prilafen.xdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

public class RecommendTest extends AppCase {

	@Test
	public void showsHotWordsAdTopicPagesAndPagedAppList() throws Exception {
		RecommendActivity recommend = Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND);
		assertEquals("英语", ((TextView) recommend.findViewById(R.id.textViewHotWord1)).getText().toString());
		assertEquals("高考", ((TextView) recommend.findViewById(R.id.textViewHotWord4)).getText().toString());
		ImageView ad = (ImageView) recommend.findViewById(R.id.idImageView);
		// A bitmap in the ImageView shows that the ad's picture was fetched and decoded.
		assertNotNull(((BitmapDrawable) ad.getDrawable()).getBitmap());

		ViewPager topics = (ViewPager) recommend.findViewById(R.id.topicViewPage);
		PointPageView dots = (PointPageView) recommend.findViewById(R.id.pointPageView);
		assertEquals(8, topics.getAdapter().getCount());
		// mPageSize and mPageIndex are private fields of PointPageView read by reflection.
		// ReflectionHelpers.getField fails at run time if they are renamed.
		assertEquals(8, (int) ReflectionHelpers.getField(dots, "mPageSize"));
		topics.setCurrentItem(2);
		// Moving the pager to item 2 must move the dot indicator to the same index.
		assertEquals(2, (int) ReflectionHelpers.getField(dots, "mPageIndex"));

		ListView list = (ListView) recommend.findViewById(R.id.appListView);
		assertEquals(10 + 1, list.getAdapter().getCount());  // and the loading footer
		// free apps say so; an old price shows only where it differs from the price
		View free = list.getAdapter().getView(0, null, list);
		assertEquals("免费", ((TextView) free.findViewById(R.id.text_price1)).getText().toString());
		assertEquals(View.INVISIBLE, free.findViewById(R.id.price).getVisibility());
		View reduced = list.getAdapter().getView(1, null, list);
		assertEquals("12", ((TextView) reduced.findViewById(R.id.text_price)).getText().toString());
		assertEquals(View.VISIBLE, reduced.findViewById(R.id.price).getVisibility());
		// The third row's old price is hidden as well.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.price).getVisibility());

		Host.stopAtEnd(list);
		Host.layOutWhileLoading(list);
		// After the second page there are 12 apps (10 from the first page and 2 more), plus the
		// footer.
		assertEquals(12 + 1, list.getAdapter().getCount());
	}

	@Test
	public void appListThatFailedToLoadLoadsOnTheNextScroll() throws Exception {
		// Stopped before the tab opens, so the first page request fails and the list holds only
		// its footer row.
		server.stop();
		RecommendActivity recommend = Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND);
		ListView list = (ListView) recommend.findViewById(R.id.appListView);
		assertEquals(0 + 1, list.getAdapter().getCount());
		// The new server gets a new free port, and start() points the proxy properties at it
		// again, so the retry on the next scroll reaches it.
		server = StubServer.start();
		Host.scrollToEnd(list);
		assertEquals(10 + 1, list.getAdapter().getCount());
	}

	@Test
	public void hotWordTopicAndAppOpenTheirScreens() throws Exception {
		RecommendActivity recommend = Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND);
		ListView list = (ListView) recommend.findViewById(R.id.appListView);
		list.performItemClick(null, 10, 10);  // the loading footer
		assertNull(shadowOf(recommend).getNextStartedActivity());

		recommend.findViewById(R.id.textViewHotWord2).performClick();
		Intent search = shadowOf(recommend).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		// The hot word tapped reaches SearchActivity as KeyWord in the data bundle.
		assertEquals("数学", search.getBundleExtra("data").getString("KeyWord"));

		ViewPager topics = (ViewPager) recommend.findViewById(R.id.topicViewPage);
		topics.getChildAt(0).performClick();
		AppListActivity topic = Host.startNext(recommend);
		String title = ((TextView) topic.findViewById(R.id.categoryTitle)).getText().toString();
		// The title is 专题 followed by the topic's number; for example, 专题3 gives id 3, which the
		// first app of that list must carry as its ID.
		int id = Integer.parseInt(title.substring("专题".length()));
		ListView apps = (ListView) topic.findViewById(R.id.categoryListView);
		assertEquals(String.valueOf(id), ((Map<?, ?>) apps.getAdapter().getItem(0)).get("ID"));
		// One row is subtracted for the loading footer, leaving the topic's three apps.
		assertEquals(3, apps.getAdapter().getCount() - 1);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detail = shadowOf(recommend).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("英语单词王", detail.getBundleExtra("data").getString("textViewAppName"));
		// appUrl ends with the apk's file name; StubServer serves files by name under /files/,
		// whatever host is asked.
		assertTrue(detail.getBundleExtra("data").getString("appUrl").endsWith("/cn.example.words.apk"));
	}
}
