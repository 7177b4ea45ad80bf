package prilafen.xdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;

// The host's part around the app under Robolectric: it runs the background tasks and the main
// looper until both are quiet, and starts a screen from an Intent, as Android would.
final class Host {

	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle())
				return;
			Thread.sleep(20);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	// a tab's screen, built from the tab's Intent as the TabHost's LocalActivityManager would
	static <T extends Activity> T startTab(Xdfplat_androidActivity main, String tag) throws Exception {
		return start(shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	// the screen that the given one asked Android to start
	static <T extends Activity> T startNext(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivity());
	}
}
