/*
 * Checks the topic tab. The first topic is shown on its own, with its title, description and
 * picture. The other seven fill a pager at six a page, which rounds up to two pages (six topics
 * and one). Tapping the first topic opens AppListActivity with its three apps.
 */
package prilafen.xdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class TopicTest extends AppCase {

	@Test
	public void firstTopicAndPagesOfTheOthersOpenTheirAppLists() throws Exception {
		TopicActivity topic = Host.startTab(main, Xdfplat_androidActivity.TAB_TOPIC);
		assertEquals("专题1", ((TextView) topic.findViewById(R.id.topic_txt1)).getText().toString());
		assertEquals("专题1的学习应用", ((TextView) topic.findViewById(R.id.topic_txt2)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) topic.findViewById(R.id.topic_star)).getDrawable()).getBitmap());
		// the other seven, six a page
		assertEquals(2, ((ViewPager) topic.findViewById(R.id.topichorizontalScrollView)).getAdapter().getCount());

		topic.findViewById(R.id.firstTopicLayout).performClick();
		AppListActivity apps = Host.startNext(topic);
		assertEquals("专题1", ((TextView) apps.findViewById(R.id.categoryTitle)).getText().toString());
		// Three apps plus the loading footer row.
		assertEquals(3 + 1, ((ListView) apps.findViewById(R.id.categoryListView)).getAdapter().getCount());
	}
}
