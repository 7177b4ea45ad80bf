/*
 * Draws download rows from a list of Downloader objects passed in with SetDownloads, using the
 * parent SimpleAdapter only to inflate each row. In download mode a row shows percent and
 * progress; in install mode those are hidden. Each row's button gets a ButtonListener that pauses,
 * resumes, installs, opens or redownloads by state. Redownloads replace the entry in Utils's
 * shared list and call OnUpdataListener so the owner can rebuild its rows.
 */
package prilafen.xdf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import prilafen.xdf.Downloader.DownLoadSates;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadListSimpleAdapter extends SimpleAdapter{
	/**
	 * Must have one entry for each map in the data list given to the constructor, since getView
	 * indexes it by the same position.
	 */
	private ArrayList<Downloader> mDownloaders;
	private PackageManager packageManager;
	private Context context;
	OnUpdataListener mOnUpdataListener;
	public interface OnUpdataListener
	{
		abstract void onUpdata();
	}
	public void setOnUpdataListener(OnUpdataListener l)
	{
		mOnUpdataListener = l;
	}
	 /**
	  * 构造函数
	  * @param context 
	  * @param data 扩展对象集合 对应映射面板XML中的各个组件
	  * @param resource 映射面板资源 XML
	  * @param from 扩展对象中的属性值(对应Map中的Key)
	  * @param to 映射面板中的各个组件ID(与from参数对应)
	  */
		private boolean mInstall;
	public DownloadListSimpleAdapter(Context context,
                              List<? extends Map<String, ?>> data,  
                              int resource, 
                              String[] from,
                              int[] to) 
	{
		super(context, data, resource, from, to);
		this.packageManager = context.getPackageManager();
		this.context = context;
	}
	/**
	 * bInstall switches getView and the button clicks between the installed tab and the download
	 * tab.
	 */
	public void SetDownloads(ArrayList<Downloader> downloaders,boolean bInstall){
		mDownloaders = downloaders;
		mInstall = bInstall;		
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The parent inflates or reuses the row with no bindings, because the from and to arrays
		// given to it are empty; every field is then set here.
		View view = super.getView(position, convertView, parent);
		if(mDownloaders!=null)
		{
			Downloader downloader = mDownloaders.get(position);
			ImageView img = (ImageView)view.findViewById(R.id.iconView);
			ImageDownloadTask.LoadImage(downloader.mImageUrl, img);
			
			TextView tvAppName = (TextView)view.findViewById(R.id.tv_resource_name);
			tvAppName.setText(downloader.mAppName);
			
			
			if(mInstall)
			{
				TextView tvRate = (TextView)view.findViewById(R.id.rate);
				tvRate.setVisibility(View.INVISIBLE);
				ProgressBar pro=(ProgressBar)view.findViewById(R.id.progressBarItem);
				pro.setVisibility(View.INVISIBLE);
			}
			else{
				int progress = 0;			
			    // A zero size shows 0% and avoids dividing by zero; otherwise 300 of 1200 gives
			    // 25%.
			    if(downloader.mFileSize!=0)
			    	progress =(int)(downloader.mCompleteSize*100/downloader.mFileSize);
				
			    TextView tvRate = (TextView)view.findViewById(R.id.rate);
			    tvRate.setVisibility(View.VISIBLE);
				tvRate.setText(String.valueOf(progress)+"%");
				
				
				ProgressBar pro=(ProgressBar)view.findViewById(R.id.progressBarItem);
				pro.setVisibility(View.VISIBLE);
				pro.setProgress(progress);
			}
			Button btn_sc= (Button)view.findViewById(R.id.btn_sc);
						
			btn_sc.setVisibility(View.VISIBLE);
			btn_sc.setOnClickListener(new ButtonListener(downloader));			
			
			// The three checks are separate ifs; a state matching none of them keeps whatever
			// image the reused row had.
			if(downloader.getDownLoadSates() == DownLoadSates.DOWNLOADING ||
			   downloader.getDownLoadSates() == DownLoadSates.WAITDOWNLOAD )
			btn_sc.setBackgroundResource(R.drawable.download_pause);
			if(downloader.getDownLoadSates() == DownLoadSates.PAUSE ||
					   downloader.getDownLoadSates() == DownLoadSates.FAILED )
					btn_sc.setBackgroundResource(R.drawable.download_start);
			if(downloader.getDownLoadSates() == DownLoadSates.COMPLETE )
			{
				if(mInstall)
				{
					// In the installed tab a non-empty mNewVersion means an update was found, so
					// the button offers the update instead of open.
					if(downloader.mNewVersion!=null && downloader.mNewVersion.length()!=0)
						btn_sc.setBackgroundResource(R.drawable.download_update);
					else
					btn_sc.setBackgroundResource(R.drawable.open);
				}
				else
				btn_sc.setBackgroundResource(R.drawable.download_install);
			}
		}
		return view;
	}
	
	private static String apkPath(String appName) {
		String fileName = (appName == null) ? null : new File(appName).getName();
		return Utils.sm_downloadPath + fileName + ".apk";
	}
	
	/**
	 * Bound to one row's downloader; after a redownload it holds the replacement, so later clicks
	 * on the same listener act on the new entry.
	 */
	class ButtonListener implements View.OnClickListener{
		Downloader mDownloader;
		ButtonListener(Downloader downloader)
		{
			this.mDownloader = downloader;
		}
		@Override
		public void onClick(View v) {
    		// Same toggles as the detail screen: downloading or waiting pauses, paused or failed
    		// goes back to WAITDOWNLOAD.
    		if(mDownloader.getDownLoadSates() == DownLoadSates.DOWNLOADING  ||
					   mDownloader.getDownLoadSates() == DownLoadSates.WAITDOWNLOAD )
			{
			mDownloader.SetDownLoadSates(DownLoadSates.PAUSE);
			}
			else if(mDownloader.getDownLoadSates() == DownLoadSates.PAUSE ||
					mDownloader.getDownLoadSates() == DownLoadSates.FAILED)
			{
			mDownloader.SetDownLoadSates(DownLoadSates.WAITDOWNLOAD);
			}
			else if(mDownloader.getDownLoadSates() == DownLoadSates.COMPLETE)
			{
				if(mInstall)
				{
					boolean bDownload =(mDownloader.mNewVersion!=null && mDownloader.mNewVersion.length()!=0) ;
					if(bDownload)
					{	
						//重下
						Utils.deleteDownloader(mDownloader);
						// The constructor arguments are read from the old downloader before the
						// field is reassigned, and the new entry takes mNewVersion as its version.
						mDownloader = new Downloader(mDownloader.mCurrentUrl,apkPath(mDownloader.mAppName),mDownloader.mNewVersion,mDownloader.mImageUrl,
								mDownloader.mAppName,mDownloader.mAppID);	
						Utils.getDownloaders().add(0,mDownloader);
						mDownloader.SetDownLoadSates(DownLoadSates.WAITDOWNLOAD);
						new UrlGetTask("http://apps.example/apps/dlcounts.php?sys=1&aid=" + mDownloader.mAppID).execute();						
						// The owner rebuilds its rows, since the shared list now has a new first
						// entry.
						if(mOnUpdataListener!=null)
							mOnUpdataListener.onUpdata();						
					}
					else
					{
						//启动应用
						Intent intent = new Intent();
						// Opens nothing when no installed package matches the downloader.
						ApplicationInfo appInfo = Utils.getAppInfo(context,mDownloader);
						if(appInfo!=null)
						{
						intent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
						context.startActivity(intent);
						}
					}
				}
				else
				{
					// Download tab: launch the package installer if the APK file is still on disk,
					// otherwise fetch it again.
					File file = new File(this.mDownloader.mCurrentLocal);
					if(file.exists())
					{
		             	Uri uri = Uri.fromFile(new File(this.mDownloader.mCurrentLocal));  
			        	Intent intent = new Intent(Intent.ACTION_VIEW);
			        	intent.setDataAndType(uri, "application/vnd.android.package-archive"); 
			        	// Started from the static activity reference rather than the adapter's
			        	// context.
			        	Xdfplat_androidActivity.sm_activity.startActivity(intent);	        	
					}
					else
					{	
						//重下
						Utils.deleteDownloader(mDownloader);
						// Redownloads at mCurrentVersion, because in this tab the same file is
						// only missing, not outdated.
						mDownloader = new Downloader(mDownloader.mCurrentUrl,apkPath(mDownloader.mAppName),mDownloader.mCurrentVersion,mDownloader.mImageUrl,
								mDownloader.mAppName,mDownloader.mAppID);	
						Utils.getDownloaders().add(0,mDownloader);
						mDownloader.SetDownLoadSates(DownLoadSates.WAITDOWNLOAD);
						new UrlGetTask("http://apps.example/apps/dlcounts.php?sys=1&aid=" + mDownloader.mAppID).execute();						
						if(mOnUpdataListener!=null)
							mOnUpdataListener.onUpdata();
					}
				}
			}		
		}
	}
	
	
}
