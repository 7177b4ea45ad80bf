/*
 * Static helpers shared by all tests. The task queue is static and outlives a test, so holdTasks
 * must clear it at each test's start. Tasks run one at a time on a single thread and each is
 * awaited, so a task's exception comes out of get as an ExecutionException and fails the test.
 */
package prilafen.xdf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

// The host's part around the app under Robolectric: it runs the app's background tasks one after
// another, as Android's AsyncTask does, while the main thread waits, then lets the main thread
// handle what they left; and it starts a screen from an Intent, as Android would.
final class Host {
	private static final ConcurrentLinkedQueue<Runnable> sm_tasks = new ConcurrentLinkedQueue<Runnable>();
	/**
	 * One thread, so tasks never overlap, matching AsyncTask's serial order.
	 */
	private static final ExecutorService sm_background = Executors.newSingleThreadExecutor();

	// to be called before the app starts, in each test
	static void holdTasks() {
		sm_tasks.clear();
		// Robolectric's paused AsyncTask shadow hands each task to this queue instead of running
		// it.
		ShadowPausedAsyncTask.overrideExecutor(sm_tasks::add);
	}

	// runs the waiting background tasks; what they post waits for the main thread
	static void background() throws Exception {
		// Tasks queued by a running task are polled by the same loop.
		for (Runnable task; (task = sm_tasks.poll()) != null;)
			sm_background.submit(task).get();
	}

	// runs the waiting background tasks, then the main thread
	private static void step() throws Exception {
		background();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// until no background task is left
	static void settle() throws Exception {
		// Idling the main thread can queue new tasks, so this loops until a step leaves the queue
		// empty.
		do
			step();
		while (!sm_tasks.isEmpty());
	}

	// until the condition holds (download threads post to the main thread meanwhile)
	static void waitFor(BooleanSupplier condition) throws Exception {
		// Fails after 15 seconds; the 10 ms sleep between steps gives the download threads time.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			step();
			Thread.sleep(10);
		}
	}

	// the list stops at its last row, as a finger would leave it
	static void stopAtEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Read by reflection because ListView exposes no getter; an idle scroll state is what a
		// list sees when a fling stops.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Stops at the last row, then runs whatever that queued until nothing is left.
	 */
	static void scrollToEnd(ListView list) throws Exception {
		stopAtEnd(list);
		settle();
	}

	// the background tasks run and the list lays out its rows before their results reach the main
	// thread: it must still show the rows it was told of
	static void layOutWhileLoading(ListView list) throws Exception {
		// The row count before the background results are posted.
		int shown = list.getAdapter().getCount();
		background();
		// Called by reflection because layoutChildren is protected.
		ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
		assertEquals(shown, list.getAdapter().getCount());
		settle();
	}

	// a screen shown, its background tasks not yet run
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> open(Intent intent) throws Exception {
		// The intent must name its activity class explicitly.
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup takes the screen through create, start and resume, then returns the controller.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	static <T extends Activity> T start(Intent intent) throws Exception {
		T activity = Host.<T>open(intent).get();
		settle();
		return activity;
	}

	// a tab's screen, built from the tab's Intent as the TabHost's LocalActivityManager would
	static <T extends Activity> T startTab(Xdfplat_androidActivity main, String tag) throws Exception {
		// The intent is taken from the tab spec's content.
		return start(shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	// the screen that the given one asked Android to start
	static <T extends Activity> T startNext(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivity());
	}
}
