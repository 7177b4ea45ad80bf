/*
 * Tracks one app download and schedules all downloads in the shared list from
 * Utils.getDownloaders(), so that at most TaskCount run at once. Every call to SetDownLoadSates
 * rescans that list and starts the first waiting entry if a slot is free. A started download runs
 * on its own MyThread. First, init sizes the local file from the server's content length. Then a
 * ranged GET resumes writing at mCompleteSize. When the thread ends without a pause, a full byte
 * count marks the entry COMPLETE and opens the file as an APK install; any other count marks it
 * FAILED.
 */
package prilafen.xdf;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	
	public String mImageUrl;		// 图片地址
	public String mCurrentUrl;		// 下载地址
	public String mCurrentLocal;	// 本地缓存文件
	public String mAppName;			// APP名字
	public String mAppID;			// APPID
	public long mFileSize;			//下载文件的大小
	public long mCompleteSize;		//已经下载完的大小
	/**
	 * Set by the new-download constructor and by any state change; the restoring constructor
	 * leaves it false, so only new or altered entries carry the flag.
	 */
	boolean mChanged = false;
	public String mCurrentVersion;         //当前的版本
	public String mNewVersion;

	/**
	 * Static, so the cap applies across every Downloader in the shared list rather than per
	 * instance.
	 */
	static int TaskCount = 3;	// 同一时间最多同时下载的任务数
	
	
	/**
	 * Restores a saved download with its byte counts and state, so a later thread can resume from
	 * completesize.
	 */
	public Downloader(String url, String local, long filesize, long completesize, DownLoadSates state, String ver, String imageurl, String appname, String appid) {	// 初始化下载文件
		mCurrentUrl = url;			// 下载地址
		mCurrentLocal = local;		// 本地缓存文件
		mImageUrl = imageurl;		
		mAppName = appname;
		mAppID = appid;
		mCompleteSize = completesize;
		mFileSize = filesize;
		mState = state;
		mCurrentVersion = ver;
		mChanged = false;
	}
	
	/**
	 * Starts a fresh record at zero bytes in WAITDOWNLOAD; it runs only once some SetDownLoadSates
	 * call finds a free slot.
	 */
	public Downloader(String url, String local, String ver, String imageurl, String appname, String appid) {	// 初始化下载文件
		mCurrentUrl = url;			// 下载地址
		mCurrentLocal = local;		// 本地缓存文件
		mImageUrl = imageurl;		
		mAppName = appname;
		mAppID = appid;
		mCompleteSize = 0;
		mFileSize = 0;
		mCurrentVersion = ver;
		mState = DownLoadSates.WAITDOWNLOAD;
		mChanged = true;
	}
	
	enum DownLoadSates {
		WAITDOWNLOAD,
		DOWNLOADING,
		PAUSE,
		COMPLETE,
		FAILED
	}
	private DownLoadSates mState;
	public DownLoadSates getDownLoadSates() {
		return mState;
	}
	/**
	 * The new state is stored before the scan, so this entry itself counts as downloading, or can
	 * be picked as the waiting one.
	 */
	public void SetDownLoadSates(DownLoadSates state) {
		if (state != mState)
			mChanged = true;
		mState = state;

		// 未达到同时下载上限时，启动第一个等待中的任务
		Downloader downloader = null;
		int nDownLoad = 0;
		for (Downloader child : Utils.getDownloaders()) {
			if (child.getDownLoadSates() == DownLoadSates.DOWNLOADING)
				nDownLoad ++ ;
			if (downloader == null && child.getDownLoadSates() == DownLoadSates.WAITDOWNLOAD)
				downloader = child;
			// With TaskCount 3, the list DOWNLOADING, WAITDOWNLOAD, DOWNLOADING, DOWNLOADING
			// reaches a count of 3 at the fourth entry and returns without starting the waiting
			// one.
			if (nDownLoad >= TaskCount)
				return;
		}
		if (downloader != null)
		    downloader.DoDownload();
		
	}
	
	private void DoDownload() {
		
		mChanged = true;
		mState = DownLoadSates.DOWNLOADING;	// 启动即计入正在下载，不会被再次启动
		new MyThread(this).start();
	}
	
	/**
	 * Connects only to read the content length. If a length was known and has changed, the partial
	 * bytes are dropped by resetting mCompleteSize to 0. The local file is then set to the full
	 * length, so later writes can seek anywhere in it.
	 */
	private void init() throws Exception {
		URL url = new URL(mCurrentUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		
		// 第一步获取到文件的文件大小
		
		if ((mFileSize != 0) && ( mFileSize != conn.getContentLength())) {	// 服务器的文件发生修改未下载完不能继续下载
			mCompleteSize = 0;
		}
		mFileSize = conn.getContentLength();
		
		File file = new File(mCurrentLocal);
		if (!file.exists())
			file.createNewFile();
		RandomAccessFile localfile = new RandomAccessFile(file, "rwd");
		try {
			localfile.setLength(mFileSize);		// 生成一个和服务器一样大小的文件
		} finally {
			localfile.close();
			conn.disconnect();
		}
	}
	
	public class MyThread extends Thread {
		private Downloader downloader;
		public MyThread(Downloader downloaders) {
			downloader = downloaders;
		}
		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile localfile = null;
			InputStream inputStream = null;
			try {
				downloader.init();
				if (mState != DownLoadSates.PAUSE)	// 连接时按下的暂停不被覆盖
					mState = DownLoadSates.DOWNLOADING;
				URL url = new URL(downloader.mCurrentUrl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				
				// The Range header asks only for bytes not yet written, e.g. "bytes=4096-" after
				// one buffer; the seek below uses the same offset, so the server data and the file
				// position stay aligned.
				conn.setRequestProperty("Range", "bytes=" + downloader.mCompleteSize + "-");
				
			
				localfile = new RandomAccessFile(downloader.mCurrentLocal, "rwd");
				localfile.seek(downloader.mCompleteSize);
				inputStream = conn.getInputStream();
				byte[] buffer = new byte[4096];
				int len =0;
				while((len=inputStream.read(buffer)) != -1) {
					localfile.write(buffer, 0, len);
					downloader.mCompleteSize += len;
					// Pause is checked after each write, so the buffer already written is counted
					// in mCompleteSize and a resume starts at the exact next byte.
					if (downloader.mState == DownLoadSates.PAUSE)
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (inputStream != null) inputStream.close();
					if (localfile != null) localfile.close();
					if (conn != null) conn.disconnect();
					// A paused thread leaves the state as it is. Otherwise, SetDownLoadSates
					// records the result and hands the freed slot to the next waiting entry.
					if (downloader.mState != DownLoadSates.PAUSE) {
						if (downloader.mCompleteSize == downloader.mFileSize) {
							Log.d(String.valueOf(downloader.mCompleteSize), String.valueOf(downloader.mFileSize));
							downloader.SetDownLoadSates(DownLoadSates.COMPLETE);
							//启动APK
							Uri uri = Uri.fromFile(new File(downloader.mCurrentLocal));
					        Intent intent = new Intent(Intent.ACTION_VIEW);
					        // This MIME type makes the view intent open the file as an installable
					        // Android package.
					        intent.setDataAndType(uri, "application/vnd.android.package-archive");
					        Xdfplat_androidActivity.sm_activity.startActivity(intent);  
						} else {
							downloader.SetDownLoadSates(DownLoadSates.FAILED);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
