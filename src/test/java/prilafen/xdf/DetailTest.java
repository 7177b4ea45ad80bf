/*
 * Checks the detail screen opened from the recommend list. Its texts, star image and screenshots
 * come from the stub server's data, and its search and share buttons start the expected
 * activities. The second test stops the server after taking the intent, so the first screen's
 * screenshot loads fail. It then starts a new server and shows that a second screen from the same
 * intent gets the picture, so a failed load does not stick.
 */
package prilafen.xdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

public class DetailTest extends AppCase {

	private static String text(DetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheAppItsScreenshotsAndOpensSearchAndShare() throws Exception {
		RecommendActivity recommend = Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND);
		ListView list = (ListView) recommend.findViewById(R.id.appListView);
		list.performItemClick(null, 1, 1);
		ActivityController<DetailActivity> screen = Host.open(shadowOf(recommend).getNextStartedActivity());
		Host.settle();
		DetailActivity detail = screen.get();
		assertEquals("新概念英语", text(detail, R.id.text_de));
		assertEquals("6", text(detail, R.id.de_typ));
		// Compared with the list row's own value, so both screens must format the size the same
		// way.
		assertEquals(((Map<?, ?>) list.getAdapter().getItem(1)).get("textViewAppSize"), text(detail, R.id.de_size));
		assertEquals("经典英语教材，课文朗读与学习", text(detail, R.id.p_intro));
		assertEquals("新概念英语：经典英语教材，课文朗读与学习", text(detail, R.id.p_intro1).trim());
		ImageView stars = (ImageView) detail.findViewById(R.id.de_star);
		assertEquals(R.drawable.star_4, shadowOf(stars.getDrawable()).getCreatedFromResId());

		RelativeLayout shots = (RelativeLayout) detail.findViewById(R.id.AppDetailScrollRelativeLayout);
		assertEquals(2, shots.getChildCount());
		for (int i = 0; i < 2; i++) {
			ImageView shot = (ImageView) shots.getChildAt(i);
			// Each screenshot view keeps its address in its tag, in order.
			assertEquals("http://app.xdf.cn/files/shot" + (i + 1) + ".png", shot.getTag());
			assertNotNull(((BitmapDrawable) shot.getDrawable()).getBitmap());
		}

		detail.findViewById(R.id.detail_search).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		detail.findViewById(R.id.de_share).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// The chooser wraps the real send intent in EXTRA_INTENT; the shared text must carry the
		// app name and its apk address.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("新概念英语"));
		assertTrue(text.contains("http://app.xdf.cn/files/cn.example.nce.apk"));

		screen.destroy();  // its progress timer is cancelled
		// A cancelled java.util.Timer throws IllegalStateException on schedule, which is how this
		// proves destroy cancelled it.
		assertThrows(IllegalStateException.class, () -> detail.timer.schedule(new TimerTask() { public void run() {} }, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)  // Android's BitmapFactory: no picture from no stream
	public void screenshotThatFailedToLoadLoadsWhenShownAgain() throws Exception {
		RecommendActivity recommend = Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND);
		((ListView) recommend.findViewById(R.id.appListView)).performItemClick(null, 1, 1);
		Intent intent = shadowOf(recommend).getNextStartedActivity();
		// Stopped after the intent is taken but before the screen starts, so every screenshot
		// request fails.
		server.stop();
		// Host.start runs all of the screen's tasks first, so the missing bitmap is a finished
		// failure, not a load still pending.
		assertNull(firstShot(Host.start(intent)).getBitmap());
		// Assigned to the field so the @After step stops this new server.
		server = StubServer.start();
		assertNotNull(firstShot(Host.start(intent)).getBitmap());
	}

	private static BitmapDrawable firstShot(DetailActivity detail) {
		RelativeLayout shots = (RelativeLayout) detail.findViewById(R.id.AppDetailScrollRelativeLayout);
		// The drawable is cast to BitmapDrawable even after a failed load, which the callers'
		// null-bitmap checks rely on.
		return (BitmapDrawable) ((ImageView) shots.getChildAt(0)).getDrawable();
	}
}
