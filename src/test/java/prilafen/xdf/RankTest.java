/*
 * Checks the rank tab. The free ranking loads first; the btn2 button switches the list and its
 * title to the newest ranking. Tapping an app starts DetailActivity with that app's fields in its
 * data bundle, while tapping the loading footer starts nothing.
 */
package prilafen.xdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;

public class RankTest extends AppCase {

	/**
	 * Each adapter item is a Map from column key to value, and txt_name holds the app's name.
	 */
	private static String name(ListView list, int position) {
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("txt_name");
	}

	@Test
	public void freeListThenNewestListAndDetail() throws Exception {
		RankActivity rank = Host.startTab(main, Xdfplat_androidActivity.TAB_RANK);
		ListView list = (ListView) rank.findViewById(R.id.list_rank);
		TextView title = (TextView) rank.findViewById(R.id.text_rank);
		// Ten apps plus one loading footer row, so the footer sits at position 10.
		assertEquals(10 + 1, list.getAdapter().getCount());
		assertEquals("英语单词王", name(list, 0));
		assertEquals(rank.getString(R.string.f_rank), title.getText().toString());
		list.performItemClick(null, 10, 10);  // the loading footer
		assertNull(shadowOf(rank).getNextStartedActivity());

		rank.findViewById(R.id.btn2).performClick();
		Host.layOutWhileLoading(list);
		// The newest ranking holds four apps, so a single page shows all of them, plus the footer.
		assertEquals(4 + 1, list.getAdapter().getCount());
		assertEquals("英语语法", name(list, 0));
		assertEquals(rank.getString(R.string.n_rank), title.getText().toString());

		// Position 2 and id 2 both point at the third app of the newest list, whose name and price
		// reach DetailActivity.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent detail = shadowOf(rank).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("GRE词汇", detail.getBundleExtra("data").getString("textViewAppName"));
		assertEquals("18", detail.getBundleExtra("data").getString("price"));
	}
}
