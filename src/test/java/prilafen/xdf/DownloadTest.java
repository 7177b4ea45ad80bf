/*
 * Runs downloads end to end against the stub server. It covers starting, pausing and resuming from
 * the detail screen, the cap on concurrent downloads, and the download manager's two lists with
 * their buttons. It also covers storing downloads on exit and restoring them on the next start,
 * and the non-wifi warning. Downloads run on their own threads, so tests slow the server with
 * pieceDelayMillis to catch one part-way. They then poll with Host.waitFor, which also idles the
 * main thread for what those threads post. Button states are told apart by the resource id of
 * their background drawable.
 */
package prilafen.xdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import prilafen.xdf.Downloader.DownLoadSates;

public class DownloadTest extends AppCase {

	static int background(View view) {
		// The drawable resource the view's background was created from; the tests use it to tell
		// button states apart.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	// a column of the download's row in the app's database
	static long stored(Context context, String appId, String column) {
		// Reads the app's database file directly and read-only, apart from the app's own helper.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("download.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// The column name is spliced into the SQL while the app id is bound, so column must be a
		// real column name.
		Cursor cursor = db.rawQuery("select " + column + " from download_info where appid = ?", new String[] { appId });
		// Expects a matching row: with none, moveToFirst returns false and getLong throws.
		cursor.moveToFirst();
		long value = cursor.getLong(0);
		db.close();
		return value;
	}

	// the detail screen of the recommend list's app at position, and its download button pressed
	private DetailActivity download(RecommendActivity recommend, int position) throws Exception {
		((ListView) recommend.findViewById(R.id.appListView)).performItemClick(null, position, position);
		// startNext runs the detail screen's tasks, so the button reflects the loaded app before
		// it is pressed.
		DetailActivity detail = Host.startNext(recommend);
		detail.findViewById(R.id.de_buy).performClick();
		return detail;
	}

	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		// Registers the package with Robolectric's package manager first, so the app finds it when
		// the added broadcast is handled.
		shadowOf(main.getPackageManager()).installPackage(info);
		main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
		// Idling the main looper delivers the broadcast to the app's receiver before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void detailButtonDownloadsPausesResumesAndAsksToInstall() throws Exception {
		// 200 ms per piece keeps the download running long enough to pause it part-way.
		server.pieceDelayMillis = 200;
		DetailActivity detail = download(Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND), 1);
		Downloader downloader = Utils.getDownloader("2");
		// The local path is the download folder plus the app's name plus .apk.
		assertEquals(Utils.sm_downloadPath + "新概念英语.apk", downloader.mCurrentLocal);
		// Waits for at least one piece, so the pause leaves a partial file.
		Host.waitFor(() -> downloader.mCompleteSize > 0);

		// Pressing the button while downloading pauses.
		detail.findViewById(R.id.de_buy).performClick();
		assertEquals(DownLoadSates.PAUSE, downloader.getDownLoadSates());
		Thread.sleep(1100);  // the download thread stops; the detail screen's timer ticks
		shadowOf(Looper.getMainLooper()).idle();
		long paused = downloader.mCompleteSize;
		assertTrue(paused < downloader.mFileSize);
		ProgressBar progress = (ProgressBar) detail.findViewById(R.id.detailprogressBar);
		// The bar shows whole percent, truncated: for example, 300 of 1000 bytes gives 30.
		assertEquals((int) (paused * 100 / downloader.mFileSize), progress.getProgress());

		detail.findViewById(R.id.de_buy).performClick();
		Host.waitFor(() -> downloader.getDownLoadSates() == DownLoadSates.COMPLETE);
		// Resuming asked only for the rest, from the paused byte count; for example, "bytes=300-"
		// after 300 bytes.
		assertEquals("bytes=" + paused + "-", server.ranges.get(server.ranges.size() - 1));
		File apk = new File(downloader.mCurrentLocal);
		// The joined file must equal the served file byte for byte, which proves the two parts fit
		// together.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/cn.example.nce.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
		// Completion starts the package installer on the saved file.
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The stub server's count for id 2 is one, though the file came in two requests.
		assertEquals(Integer.valueOf(1), server.downloads.get("2"));
	}

	@Test
	public void completeDownloadInstallsWhileCurrentAndDownloadsAnewForANewVersion() throws Exception {
		RecommendActivity recommend = Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND);
		download(recommend, 0);
		Downloader first = Utils.getDownloader("1");
		Host.waitFor(() -> first.getDownLoadSates() == DownLoadSates.COMPLETE);

		((ListView) recommend.findViewById(R.id.appListView)).performItemClick(null, 0, 0);
		DetailActivity detail = Host.startNext(recommend);
		// A complete download of the catalog's current version shows the install button, and
		// pressing it opens the saved file.
		assertEquals(R.drawable.detail_install, background(detail.findViewById(R.id.de_buy)));
		detail.findViewById(R.id.de_buy).performClick();
		assertEquals(Uri.fromFile(new File(first.mCurrentLocal)), shadowOf(detail).getNextStartedActivity().getData());

		// A newer version in the catalog makes the already downloaded app an update.
		server.catalog.getJSONObject("app").getJSONObject("1").put("version", "1.3");
		// The tab is started anew so its list reloads from the changed catalog.
		recommend = Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND);
		((ListView) recommend.findViewById(R.id.appListView)).performItemClick(null, 0, 0);
		detail = Host.startNext(recommend);
		assertEquals(R.drawable.detail_updates, background(detail.findViewById(R.id.de_buy)));
		detail.findViewById(R.id.de_buy).performClick();
		// Pressing update gives id 1 a downloader for the new version.
		Downloader again = Utils.getDownloader("1");
		assertEquals("1.3", again.mCurrentVersion);
		Host.waitFor(() -> again.getDownLoadSates() == DownLoadSates.COMPLETE);
		// The new downloader replaced the old one rather than being added beside it.
		assertEquals(1, Utils.getDownloaders().size());
	}

	@Test
	public void atMostTaskCountDownloadsRunAndTheNextStartsAsOneEnds() throws Exception {
		server.pieceDelayMillis = 1000;  // a slow network: the downloads run while the next are asked for
		RecommendActivity recommend = Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND);
		// Positions 0 to TaskCount are downloaded; the test takes position i to be app id i+1.
		for (int i = 0; i < Downloader.TaskCount + 1; i++)
			download(recommend, i);
		int downloading = 0;
		for (Downloader downloader : Utils.getDownloaders())
			downloading += downloader.getDownLoadSates() == DownLoadSates.DOWNLOADING ? 1 : 0;
		// Exactly TaskCount run at once, and the one beyond them waits.
		assertEquals(Downloader.TaskCount, downloading);
		Downloader last = Utils.getDownloader(String.valueOf(Downloader.TaskCount + 1));
		assertEquals(DownLoadSates.WAITDOWNLOAD, last.getDownLoadSates());

		// Pieces now arrive at once, so the running downloads finish quickly.
		server.pieceDelayMillis = 0;
		// The waiting one leaves WAITDOWNLOAD only after another ends, so at least one is complete
		// by then.
		Host.waitFor(() -> last.getDownLoadSates() != DownLoadSates.WAITDOWNLOAD);
		int complete = 0;
		for (Downloader downloader : Utils.getDownloaders())
			complete += downloader.getDownLoadSates() == DownLoadSates.COMPLETE ? 1 : 0;
		assertTrue(complete >= 1);
		Host.waitFor(() -> last.getDownLoadSates() == DownLoadSates.COMPLETE);
	}

	@Test
	public void downloadManagerListsUnfinishedAndInstalledAppsAndUpdates() throws Exception {
		RecommendActivity recommend = Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND);
		// Ids 1 and 2 (positions 0 and 1) are downloaded first.
		for (int i = 0; i < 2; i++)
			download(recommend, i);
		// Position 3 (id 4) is also downloaded; position 2 (id 3) is held back to be paused later.
		download(recommend, 3);
		Host.waitFor(() -> Utils.getDownloader("4").getDownLoadSates() == DownLoadSates.COMPLETE
				&& Utils.getDownloader("2").getDownLoadSates() == DownLoadSates.COMPLETE);
		// Slowed so the id 3 download can be caught part-way.
		server.pieceDelayMillis = 200;
		DetailActivity paused = download(recommend, 2);
		Downloader third = Utils.getDownloader("3");
		Host.waitFor(() -> third.mCompleteSize > 0);
		paused.findViewById(R.id.de_buy).performClick();
		Thread.sleep(400);  // the download thread stops after its next piece
		// Installing two downloaded apps' packages takes them out of the unfinished list.
		install("cn.example.words");
		install("cn.example.nce");
		// A newer catalog version for id 2 makes its installed entry an update.
		server.catalog.getJSONObject("app").getJSONObject("2").put("version", "2.1");

		More_Activity more = Host.startTab(main, Xdfplat_androidActivity.TAB_MORE);
		// The function_bottom view opens the download manager.
		more.findViewById(R.id.function_bottom).performClick();
		DownloadActivity manager = Host.startNext(more);
		ListView list = (ListView) manager.findViewById(R.id.downloadListView);
		assertEquals(2, list.getAdapter().getCount());  // 雅思口语 paused, 托福听力 complete
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("雅思口语", ((TextView) row.findViewById(R.id.tv_resource_name)).getText().toString());
		// The rate is whole percent of the downloader's sizes; for example, 300 of 1000 bytes
		// shows "30%".
		assertEquals(third.mCompleteSize * 100 / third.mFileSize + "%", ((TextView) row.findViewById(R.id.rate)).getText().toString());
		// A paused row offers start; pressing it switches the row to pause.
		assertEquals(R.drawable.download_start, background(row.findViewById(R.id.btn_sc)));
		row.findViewById(R.id.btn_sc).performClick();
		// The row is built again by getView to see the downloader's new state.
		assertEquals(R.drawable.download_pause, background(list.getAdapter().getView(0, null, list).findViewById(R.id.btn_sc)));
		// The complete, uninstalled row shows 100% and an install button.
		View done = list.getAdapter().getView(1, null, list);
		assertEquals("100%", ((TextView) done.findViewById(R.id.rate)).getText().toString());
		assertEquals(R.drawable.download_install, background(done.findViewById(R.id.btn_sc)));

		// Pressing the view with id download switches the list to the installed apps.
		manager.findViewById(R.id.download).performClick();
		Host.settle();  // each installed app asks getversion.php
		assertEquals(2, list.getAdapter().getCount());
		View update = list.getAdapter().getView(0, null, list);
		assertEquals("新概念英语", ((TextView) update.findViewById(R.id.tv_resource_name)).getText().toString());
		// The installed app whose catalog version is newer offers update; the other offers open.
		assertEquals(R.drawable.download_update, background(update.findViewById(R.id.btn_sc)));
		assertEquals(R.drawable.open, background(list.getAdapter().getView(1, null, list).findViewById(R.id.btn_sc)));

		// Pressing update starts a new download for id 2 at the catalog's 2.1, and the app leaves
		// the installed list.
		update.findViewById(R.id.btn_sc).performClick();
		Downloader newer = Utils.getDownloader("2");
		assertEquals("2.1", newer.mCurrentVersion);
		assertEquals(1, list.getAdapter().getCount());
		Host.waitFor(() -> newer.getDownLoadSates() == DownLoadSates.COMPLETE);
	}

	@Test
	public void installedPackageMovesTheAppToTheInstalledList() throws Exception {
		download(Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND), 0);
		Downloader downloader = Utils.getDownloader("1");
		Host.waitFor(() -> downloader.getDownLoadSates() == DownLoadSates.COMPLETE);
		// open keeps the controller, so the screen can be destroyed at the end.
		ActivityController<DownloadActivity> screen = Host.open(new Intent(main, DownloadActivity.class));
		DownloadActivity manager = screen.get();
		ListView list = (ListView) manager.findViewById(R.id.downloadListView);
		// The complete but uninstalled app is listed.
		assertEquals(1, list.getAdapter().getCount());

		install("cn.example.words");
		// The app sees the package as installed once the broadcast is handled.
		assertTrue(Utils.AppIsInstall(main, downloader));
		// Pressing the view with id install shows the unfinished list again, now without the
		// installed app.
		manager.findViewById(R.id.install).performClick();
		assertEquals(0, list.getAdapter().getCount());
		// Pressing the view with id download shows the installed list, which now has it.
		manager.findViewById(R.id.download).performClick();
		assertEquals(1, list.getAdapter().getCount());

		screen.destroy();  // its refresh timer is cancelled
		// A cancelled java.util.Timer throws IllegalStateException on schedule, which proves
		// destroy cancelled this one.
		assertThrows(IllegalStateException.class, () -> manager.timer.schedule(new TimerTask() { public void run() {} }, 0));
	}

	@Test
	public void downloadManagerDownloadsAMissingApkAgainInItsVersion() throws Exception {
		download(Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND), 0);
		Downloader downloader = Utils.getDownloader("1");
		Host.waitFor(() -> downloader.getDownLoadSates() == DownLoadSates.COMPLETE);
		// Deleting the finished apk makes the manager's button fetch it again.
		assertTrue(new File(downloader.mCurrentLocal).delete());
		DownloadActivity manager = Host.start(new Intent(main, DownloadActivity.class));
		ListView list = (ListView) manager.findViewById(R.id.downloadListView);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_sc).performClick();
		Downloader again = Utils.getDownloader("1");
		// The new download keeps the deleted file's version, not a newer one.
		assertEquals(downloader.mCurrentVersion, again.mCurrentVersion);
		Host.waitFor(() -> again.getDownLoadSates() == DownLoadSates.COMPLETE);
	}

	@Test
	public void backKeyStoresDownloadsAndTheNextStartRestoresThem() throws Exception {
		// Slow enough to pause id 1 part-way and to catch id 2 running.
		server.pieceDelayMillis = 100;
		RecommendActivity recommend = Host.startTab(main, Xdfplat_androidActivity.TAB_RECOMMEND);
		DetailActivity detail = download(recommend, 0);
		Downloader paused = Utils.getDownloader("1");
		Host.waitFor(() -> paused.mCompleteSize > 0);
		detail.findViewById(R.id.de_buy).performClick();
		download(recommend, 1);
		Downloader running = Utils.getDownloader("2");
		Host.waitFor(() -> running.mCompleteSize > 0);
		server.pieceDelayMillis = 2000;  // the network stalls: the download is still running when stored

		RankActivity rank = Host.startTab(main, Xdfplat_androidActivity.TAB_RANK);
		// Back on a tab screen asks whether to quit; confirming stores the downloads in the
		// database.
		rank.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Both partial sizes reached the database.
		long pausedSize = stored(main, "1", "completesize");
		long storedSize = stored(main, "2", "completesize");
		assertTrue(pausedSize > 0 && storedSize > 0);
		// Android ends the process here: its download threads stop and its static state goes
		running.SetDownLoadSates(DownLoadSates.PAUSE);
		Utils.getDownloaders().clear();
		server.pieceDelayMillis = 0;

		// A new main screen restores the downloads from the database.
		Robolectric.setupActivity(Xdfplat_androidActivity.class);
		Downloader restoredPause = Utils.getDownloader("1");
		assertEquals(DownLoadSates.PAUSE, restoredPause.getDownLoadSates());
		// The paused one comes back paused, with its stored sizes.
		assertEquals(pausedSize, restoredPause.mCompleteSize);
		assertEquals(paused.mFileSize, restoredPause.mFileSize);
		Downloader restoredRun = Utils.getDownloader("2");
		// The one that was running when stored starts again rather than staying paused.
		assertTrue(restoredRun.getDownLoadSates() != DownLoadSates.PAUSE);
		Robolectric.setupActivity(Xdfplat_androidActivity.class);  // made anew, as on a rotation
		// A second creation does not add the stored downloads again.
		assertEquals(2, Utils.getDownloaders().size());
		Host.waitFor(() -> restoredRun.getDownLoadSates() == DownLoadSates.COMPLETE);
		// It resumed from its stored size, for example "bytes=500-" if 500 bytes were stored.
		assertTrue(server.ranges.contains("bytes=" + storedSize + "-"));
	}

	@Test
	public void mobileDataWithoutWifiShowsTheWarning() {
		ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With wifi and mobile both connected, no warning is shown.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());

		// Wifi lost while mobile stays connected: the warning shows.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您正在使用非wifi网络", ShadowToast.getTextOfLatestToast());

		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);  // a device with no mobile radio
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// With no mobile network at all, no further toast is shown, so the count stays at one.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
