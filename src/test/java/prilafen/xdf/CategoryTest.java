/*
 * Walks the category tab. The top list shows three categories. Clicking the first opens a
 * sub-category screen, which is checked while its data is still loading. Clicking the second opens
 * a paged app list, where stopping at the last row loads one more app. Every count of the app list
 * is one higher than its number of apps.
 */
package prilafen.xdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

public class CategoryTest extends AppCase {

	/**
	 * Reads one string field of a row's data map; the adapter's items must be maps.
	 */
	private static String item(ListView list, int position, String key) {
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get(key);
	}

	@Test
	public void categoriesSubCategoriesAndPagedAppList() throws Exception {
		CategoryActivity category = Host.startTab(main, Xdfplat_androidActivity.TAB_CATEGORY);
		ListView list = (ListView) category.findViewById(R.id.categoryListView);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("语言学习", item(list, 0, "textViewCategoryName"));

		list.performItemClick(null, 0, 0);
		// Opened without running its tasks, so layOutWhileLoading can lay out the list while the
		// load is still pending.
		CategoryActivity sub = Host.<CategoryActivity>open(shadowOf(category).getNextStartedActivity()).get();
		ListView subList = (ListView) sub.findViewById(R.id.categoryListView);
		Host.layOutWhileLoading(subList);
		assertEquals("语言学习", ((TextView) sub.findViewById(R.id.categoryTitle)).getText().toString());
		assertEquals(2, subList.getAdapter().getCount());
		assertEquals("日语", item(subList, 1, "textViewCategoryName"));

		list.performItemClick(null, 1, 1);
		AppListActivity apps = Host.startNext(category);
		ListView appList = (ListView) apps.findViewById(R.id.categoryListView);
		assertEquals("学习工具", ((TextView) apps.findViewById(R.id.categoryTitle)).getText().toString());
		// First page: ten apps plus one more row.
		assertEquals(10 + 1, appList.getAdapter().getCount());
		Host.stopAtEnd(appList);
		Host.layOutWhileLoading(appList);
		// Stopping at the last row loaded one more app: eleven apps plus the extra row.
		assertEquals(11 + 1, appList.getAdapter().getCount());
		// Index 10 is the eleventh app, the one from the next page.
		assertEquals("英语语法", item(appList, 10, "textViewAppName"));
	}
}
