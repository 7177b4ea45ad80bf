/*
 * Gives subclasses a fresh stub server and main screen for every test through shared protected
 * fields, with Host deciding when the app's background tasks run.
 */
package prilafen.xdf;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

// Each test starts the stub server, then the app's main screen, as a user would.
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected StubServer server;
	protected Xdfplat_androidActivity main;

	@Before
	public void startApp() throws Exception {
		server = StubServer.start();
		// Must come before the activity is built, so the tasks it starts during creation are
		// queued for Host instead of running.
		Host.holdTasks();
		Utils.getDownloaders().clear();  // the app's static list outlives a test
		main = Robolectric.setupActivity(Xdfplat_androidActivity.class);
		// Runs those queued tasks and the main thread until none remain, so every test begins on a
		// loaded screen.
		Host.settle();
	}

	@After
	public void stopServer() {
		server.stop();
	}
}
