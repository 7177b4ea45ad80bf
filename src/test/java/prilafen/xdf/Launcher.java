/*
 * Runs the app under Robolectric against a local StubServer and writes 480×800 PNG pictures to
 * target/. It takes one of the first tab's screen, then one of the main screen with that screen
 * moved into its tab content. The server is started before any activity, so the
 * http.proxyHost/http.proxyPort settings that StubServer.start() makes are already in place when
 * the app first connects. save() does its own measure and layout, so every picture has the same
 * fixed size.
 */
package prilafen.xdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

// Starts the stub server and the app under Robolectric, its host here: the main screen, then the
// current tab's screen from that tab's Intent, and saves a picture of each to target/. Not a test:
// the README's start command runs it by name.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		Host.holdTasks();
		Xdfplat_androidActivity main = Robolectric.setupActivity(Xdfplat_androidActivity.class);
		TabHost tabHost = main.getTabHost();
		// the host puts each tab's indicator into the tab bar (Robolectric's TabHost leaves it out)
		for (String tag : new String[] { Xdfplat_androidActivity.TAB_RECOMMEND, Xdfplat_androidActivity.TAB_RANK,
				Xdfplat_androidActivity.TAB_TOPIC, Xdfplat_androidActivity.TAB_CATEGORY, Xdfplat_androidActivity.TAB_MORE }) {
			// The indicator is taken out of its current parent first, because a view that still
			// has a parent can't be added to another ViewGroup: addView throws
			// IllegalStateException.
			View indicator = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorAsView();
			((ViewGroup) indicator.getParent()).removeView(indicator);
			// Width 0 with weight 1 splits the tab bar evenly among the indicators, which works
			// because TabWidget is a LinearLayout. At 480 px, five tabs get 96 px each.
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			tabHost.getTabWidget().addView(indicator);
		}
		// Marks the first indicator as selected in the bar that was just rebuilt, so the picture
		// shows one tab highlighted.
		tabHost.getTabWidget().setCurrentTab(0);
		Activity screen = Host.startTab(main, tabHost.getCurrentTabTag());
		// The file is named after the class of the tab's screen. The target/ folder must already
		// exist, or FileOutputStream throws.
		save(screen, "target/" + screen.getClass().getSimpleName() + ".png");
		// and shows the tab's screen in the tab content, as its LocalActivityManager would
		View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) content.getParent()).removeView(content);
		((FrameLayout) main.findViewById(android.R.id.tabcontent)).addView(content);
		// Saved only after the content has moved, so main.png shows the tab bar with the tab's
		// screen inside it. The screen's own picture was taken earlier, while the view still
		// belonged to the screen.
		save(main, "target/main.png");
		server.stop();
	}

	/**
	 * Measures and lays out the whole window decor by hand at exactly 480×800, then draws it into
	 * a bitmap of the same size. The quality value of 100 has no effect for PNG, which is
	 * lossless.
	 */
	private static void save(Activity activity, String path) throws Exception {
		View view = activity.getWindow().getDecorView();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + path);
	}
}
