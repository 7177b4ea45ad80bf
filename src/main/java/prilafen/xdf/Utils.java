/*
 * Holds the app's shared download state and helpers: a static list of Downloader tasks restored
 * from and saved to the SQLite table "download_info", a snapshot map of installed packages keyed
 * by package name, and stream, URL and density conversion utilities. InitDownloader must run
 * before UnInitDownloader, because it creates the database helper and the download directory,
 * loads the tasks newest first and then fills the installed-package map that AppIsInstall and
 * AppIsNeedUpdata read. UnInitDownloader writes back only tasks marked as changed.
 */
package prilafen.xdf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import prilafen.xdf.Downloader.DownLoadSates;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utils {
	/**
	 * Lines are appended without their terminators, so "a\nb" comes back as "ab"; the stream is
	 * closed in the finally block even when reading throws.
	 */
	public static String ConvertStreamToString(InputStream is) throws IOException {
          BufferedReader reader = new BufferedReader(new InputStreamReader(is));
          StringBuilder sb = new StringBuilder();
          String line = null;
          try {
              while ((line = reader.readLine()) != null) {
                  sb.append(line);
              }
          }
          finally {
              is.close();
          }
          return sb.toString();
      }
	public static int RequestAppCount = 10;
	/**
	 * Adding 0.5 before the int cast rounds to nearest: at density 1.5, 100px gives 66.67 + 0.5 =
	 * 67.17, so 67.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * At density 1.5, 10dip gives 15 + 0.5 = 15.5, which the cast truncates to 15.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	
	private static ArrayList<Downloader> mDownloaders = new ArrayList<Downloader>();
	public static AppInstallReceiver installReceiver;
	public static NetworkReceiver networkReceiver;
	public static ArrayList<Downloader> getDownloaders()
	{
		return mDownloaders;
	}	
	/**
	 * Linear search returning the first task whose app id matches, or null if none does; appID
	 * must not be null, since compareTo dereferences it.
	 */
	public static Downloader getDownloader(String appID)
	{
		for(Downloader item : mDownloaders)
		{
			if(item.mAppID.compareTo(appID) == 0)
			{
				return item;
			}
		}
		return null;
	}
	public static void deleteDownloader(Downloader downloader)
	{
		mDownloaders.remove(downloader);
	}
	public static void InitDownloader(Context context)
	{
		File sdcardDir = Environment.getExternalStorageDirectory();

        // The trailing separator is added only after the directory is created, so callers can
        // append a file name directly to sm_downloadPath.
        sm_downloadPath =  sdcardDir + File.separator+"xdfplate";
        File downloadDir = new File(sm_downloadPath);
        if (!downloadDir.exists()) { 
        	downloadDir.mkdirs();
        } 
        sm_downloadPath += File.separator;
		dbHelper = new DBHelper(context); 
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Rows come newest first ("_id desc"), so the list is ordered newest to oldest; the column
		// indices read below follow this projection order.
		Cursor cursor = db.query("download_info", new String[]{"completesize", "filesize", "appid", "name", "imageurl", "url", "local", "version", "downloadstatus"}, null, null, null, null, "_id desc");
		while (cursor.moveToNext())
		{
			if (getDownloader(cursor.getString(2)) != null)	// 界面重建时，已在列表中的任务不再加入
				continue;
			Downloader.DownLoadSates downloadStatus = DownLoadSates.WAITDOWNLOAD;
			// Stored codes 0 to 4 map to the five states; any other code keeps the WAITDOWNLOAD
			// default.
			switch (cursor.getInt(8))
			{
			case 0:
				downloadStatus = DownLoadSates.WAITDOWNLOAD;
				break;
			case 1:
				downloadStatus = DownLoadSates.DOWNLOADING;
				break;
			case 2:
				downloadStatus = DownLoadSates.PAUSE;
				break;
			case 3:
				downloadStatus = DownLoadSates.COMPLETE;
				break;
			case 4:
				downloadStatus = DownLoadSates.FAILED;
				break;
			}
			// Argument order is url, local, filesize, completesize, status, version, imageurl,
			// name, appid, which differs from the column order.
			Downloader downloader = new Downloader(cursor.getString(5), cursor.getString(6), cursor.getLong(1), cursor.getLong(0), downloadStatus,
					cursor.getString(7), cursor.getString(4), cursor.getString(3),
					cursor.getString(2));
			mDownloaders.add(downloader);
		}
		cursor.close();
		// Waiting tasks are passed through SetDownLoadSates instead of relying on the state given
		// to the constructor.
		for (Downloader item : mDownloaders)
		{
			if(item.getDownLoadSates() == DownLoadSates.WAITDOWNLOAD)
			{
				item.SetDownLoadSates(DownLoadSates.WAITDOWNLOAD);
			}
		}
		// Refreshed last so that install checks on the restored tasks see the current package
		// list.
		FreshInstallAppMap(context);
	}
	/**
	 * Set only by InitDownloader; UnInitDownloader uses it.
	 */
	private static DBHelper dbHelper;
	public static void UnInitDownloader()
	{
		// Walks the list from its end, so the oldest task is inserted first and gets the lowest
		// new _id; for [C, B, A] with C newest, inserting A, B, C lets the next "_id desc" load
		// return C, B, A again.
		for(int i = 0; i < mDownloaders.size(); ++i)
		{
			Downloader downloader = mDownloaders.get(mDownloaders.size() - i - 1);
			if(downloader.mChanged == true)
			{
		        SQLiteDatabase db = dbHelper.getReadableDatabase();
		        // Deleting before inserting keeps one row per app id.
		        db.delete("download_info", "appid="+"?", new String[] { downloader.mAppID });	
		        ContentValues values = new ContentValues();
		        values.put("completesize", downloader.mCompleteSize);
		        values.put("filesize", downloader.mFileSize);
		        values.put("appid", downloader.mAppID);
		        values.put("name", downloader.mAppName);
		        values.put("imageurl", downloader.mImageUrl);
		        values.put("url", downloader.mCurrentUrl);
		        values.put("local", downloader.mCurrentLocal);
		        values.put("version", downloader.mCurrentVersion);
		        
		        // DOWNLOADING is stored as 0, the same as WAITDOWNLOAD, so a task interrupted
		        // mid-download is restored as waiting; code 1 is never written here.
		        int downloadStatus = 0;;
				switch (downloader.getDownLoadSates())
				{
				case WAITDOWNLOAD:
					downloadStatus = 0;
					break;
				case DOWNLOADING:
					downloadStatus = 0;
					break;
				case PAUSE:
					downloadStatus = 2;
					break;
				case COMPLETE:
					downloadStatus = 3;
					break;
				case FAILED:
					downloadStatus = 4;
					break;
				}
		        values.put("downloadstatus", downloadStatus);
		        db.insert("download_info", null, values);	
		        db.close();
			}
		}
	}
	public static String sm_downloadPath;
	private static HashMap<String, PInfo> sm_installAppMap = new HashMap<String, PInfo>();
	public static void FreshInstallAppMap(Context context)
	{
		// Rebuilds the snapshot from scratch, so removed packages disappear from it; packages
		// without a versionName are left out.
		sm_installAppMap.clear();
		if(sm_installAppMap.size() == 0)
		{
			final PackageManager pm = context.getPackageManager();
			List<PackageInfo> packs = pm.getInstalledPackages(0);
			for (int i=0; i<packs.size(); i++)
			{
				PackageInfo packageInfo = packs.get(i);
				if (packageInfo.versionName == null) {
					continue ;
				}
				PInfo newInfo = new PInfo(); 
				newInfo.appname = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString(); 
				newInfo.pname = packageInfo.packageName; 
				newInfo.versionName = packageInfo.versionName; 
				newInfo.versionCode = packageInfo.versionCode; 
				sm_installAppMap.put(newInfo.pname, newInfo);
			}
		}
	}

	/**
	 * Reads the package name from the archive file at mCurrentLocal and checks it against the
	 * snapshot, which is current only as of the last FreshInstallAppMap call; an unreadable
	 * archive gives false.
	 */
	public static boolean AppIsInstall(Context context, Downloader downloader)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(downloader.mCurrentLocal,
				PackageManager.GET_ACTIVITIES);
		boolean bRet = false;
		if (info != null)
		{
			ApplicationInfo appInfo = info.applicationInfo;
	        bRet = sm_installAppMap.containsKey(appInfo.packageName);
		}
		
		return bRet;
	}
	
	/**
	 * Returns null when the file at mCurrentLocal cannot be parsed as a package archive.
	 */
	public static ApplicationInfo getAppInfo(Context context, Downloader downloader)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(downloader.mCurrentLocal,
				PackageManager.GET_ACTIVITIES);
		ApplicationInfo appInfo = null;
		if (info != null)
		{
	        appInfo = info.applicationInfo;
		}
		
		return appInfo;
	}
	
	/**
	 * appId is used as a package-name key, and the result is dereferenced directly, so the package
	 * must be in the snapshot.
	 */
	public static boolean AppIsNeedUpdata(Context context, String appId, int versionCode)
	{
        PInfo pPinfo = sm_installAppMap.get(appId);
        return pPinfo.versionCode < versionCode;
	}
	
	 /**
	  * Reads the whole response into memory in 1024-byte chunks and returns it as a byte-array
	  * stream, so the caller never holds the network connection; a malformed URL or read error
	  * yields null.
	  */
	 public static InputStream GetUrlStream(String url) { 	
		 try {  
	           URL uri = new URL(url);  
	           InputStream is = uri.openStream();  
                ByteArrayOutputStream outstream = new ByteArrayOutputStream();  
                byte[] buffer=new byte[1024];  
                int len=-1;  
                while((len=is.read(buffer,0,1024))!=-1)  
                {  
                    outstream.write(buffer,0,len);  
                    outstream.flush();  
                }  
                is.close();
                byte[] data=outstream.toByteArray();  
                return new ByteArrayInputStream(data);  
		 }  
		 catch (MalformedURLException e) {  
			 e.printStackTrace();
		 } 
	     catch (IOException e) {
	           e.printStackTrace();
		 }  
		 return null; 
	 } 
}
