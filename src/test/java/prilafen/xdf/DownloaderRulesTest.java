/*
 * Checks Downloader rules apart from the screens. It covers how UnInitDownloader stores each state
 * and how InitDownloader brings it back. A partial file starts over from byte 0 when its stored
 * file size no longer matches the served file. A download whose server cannot be reached ends in
 * FAILED.
 */
package prilafen.xdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import prilafen.xdf.Downloader.DownLoadSates;

public class DownloaderRulesTest extends AppCase {
	private static final String APK = "http://app.xdf.cn/files/cn.example.words.apk";
	private static final File SERVED = new File("stubs/server/files/cn.example.words.apk");

	@Test
	public void eachStateIsStoredAndRestoredAndEveryWaitingDownloadStartsOnce() throws Exception {
		DownLoadSates[] states = DownLoadSates.values();
		// Codes in the order of values(); indexes 0 and 1 are both stored as 0.
		long[] stored = { 0, 0, 2, 3, 4 };  // a running download is stored as waiting
		for (int i = 0; i < states.length; i++) {
			Downloader downloader = new Downloader(APK, Utils.sm_downloadPath + i + ".apk", 0, 0, states[i],
					"1.2", "", "app" + i, "id" + i);
			downloader.mChanged = true;
			Utils.getDownloaders().add(downloader);
		}
		Utils.UnInitDownloader();
		for (int i = 0; i < states.length; i++)
			assertEquals(states[i].name(), stored[i], DownloadTest.stored(main, "id" + i, "downloadstatus"));

		Utils.getDownloaders().clear();
		Utils.InitDownloader(main);
		// Both downloads stored as code 0 start again on init and run to completion.
		Host.waitFor(() -> Utils.getDownloader("id0").getDownLoadSates() == DownLoadSates.COMPLETE
				&& Utils.getDownloader("id1").getDownLoadSates() == DownLoadSates.COMPLETE);
		// The other states come back unchanged and do not start.
		assertEquals(DownLoadSates.PAUSE, Utils.getDownloader("id2").getDownLoadSates());
		assertEquals(DownLoadSates.COMPLETE, Utils.getDownloader("id3").getDownLoadSates());
		assertEquals(DownLoadSates.FAILED, Utils.getDownloader("id4").getDownLoadSates());
	}

	@Test
	public void partDownloadStartsOverWhenTheServedFileChangedSize() throws Exception {
		// The stored file size is one more than the served file's, with 100 bytes already done, so
		// the part must be thrown away.
		Downloader downloader = new Downloader(APK, Utils.sm_downloadPath + "words.apk", SERVED.length() + 1, 100,
				DownLoadSates.PAUSE, "1.2", "", "words", "1");
		Utils.getDownloaders().add(downloader);
		downloader.SetDownLoadSates(DownLoadSates.WAITDOWNLOAD);
		Host.waitFor(() -> downloader.getDownLoadSates() == DownLoadSates.COMPLETE);
		// The last request asked for the whole file from byte 0.
		assertEquals("bytes=0-", server.ranges.get(server.ranges.size() - 1));
		assertArrayEquals(Files.readAllBytes(SERVED.toPath()), Files.readAllBytes(new File(downloader.mCurrentLocal).toPath()));
	}

	@Test
	public void downloadThatCannotReachItsServerFails() throws Exception {
		server.stop();
		// The six-argument constructor gives a new download with no sizes yet.
		Downloader downloader = new Downloader(APK, Utils.sm_downloadPath + "words.apk", "1.2", "", "words", "1");
		Utils.getDownloaders().add(downloader);
		downloader.SetDownLoadSates(DownLoadSates.WAITDOWNLOAD);
		Host.waitFor(() -> downloader.getDownLoadSates() == DownLoadSates.FAILED);
	}
}
