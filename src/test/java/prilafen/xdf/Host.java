package prilafen.xdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

// The host's part around the app under Robolectric: it runs the app's background tasks one after
// another, as Android's AsyncTask does, lets the main thread run when they are done, and starts a
// screen from an Intent, as Android would.
final class Host {
	private static final AtomicInteger sm_running = new AtomicInteger();

	// to be called before the app starts, in each test
	static void countTasks() {
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			sm_running.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					sm_running.decrementAndGet();
				}
			});
		});
	}

	// until the background tasks are done and the main thread has handled what they left
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (sm_running.get() == 0) {
				shadowOf(Looper.getMainLooper()).idle();
				if (sm_running.get() == 0)
					return;
			}
			Thread.sleep(10);
		}
	}

	// the list stops at its last row, as a finger would leave it
	static void scrollToEnd(ListView list) throws InterruptedException {
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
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
