/*
 * Shows one app's details from the intent's "data" bundle and drives a single Download button
 * through a download state machine. The downloader for this app ID is looked up in Utils's shared
 * list; a new one is put at the front of that list when none exists or when a finished download
 * has to be redone. A one-second timer mirrors the downloader's progress into the progress bar,
 * and onResume reapplies the button image for the current state. Clicks only change the
 * downloader's state; the button's images are what track it.
 */
package prilafen.xdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import prilafen.xdf.Downloader.DownLoadSates;

import com.mobclick.android.MobclickAgent;
import com.umeng.api.sns.UMSnsService;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DetailActivity extends Activity {

	private  ProgressBar mProgressBar;
	/**
	 * Null until the first download for this app ID; the buy click replaces it each time it starts
	 * a fresh download, and both the timer and onResume read whichever instance is current.
	 */
	private  Downloader   mDownloader;
	private  Button       btBuy;
	private  String       mID;
	private  String       mAppUrl;
	private  String       mVersion;
	private  String       mImageUrl;
	private  String       mName;
	
	/**
	 * Scheduled at the end of onCreate and cancelled in onDestroy; TimerTask runs on the timer's
	 * own thread, which is why the progress update is posted to the UI thread.
	 */
	Timer timer = new Timer();
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			// 在UI线程刷新下载进度
			DetailActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(mDownloader!=null)
					{
					// Progress only moves while downloading or paused, and a zero file size is
					// skipped to avoid dividing by zero; for example 512 of 2048 completed gives
					// 25.
					if((mDownloader.getDownLoadSates() == DownLoadSates.DOWNLOADING ||
					   mDownloader.getDownLoadSates() == DownLoadSates.PAUSE) &&
					   mDownloader.mFileSize!=0)
						mProgressBar.setProgress((int)(mDownloader.mCompleteSize*100/mDownloader.mFileSize));
					}
				}
			});
		}
		
	};

	
	/**
	 * getName drops any directory part, so "a/b" becomes sm_downloadPath + "b.apk"; a null name
	 * concatenates as "null.apk".
	 */
	private static String apkPath(String appName) {
		String fileName = (appName == null) ? null : new File(appName).getName();
		return Utils.sm_downloadPath + fileName + ".apk";
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detail);

		// Every later key is read from this bundle, so a missing "data" extra stops the screen
		// here.
		Bundle bundle = getIntent().getBundleExtra("data");
		TextView appname = (TextView) findViewById(R.id.text_de);
		mName = bundle.getString("textViewAppName");
		appname.setText(mName);

		ImageView imageview = (ImageView) findViewById(R.id.de_icon);
		mImageUrl = bundle.getString("imageViewAppIcon");
		ImageDownloadTask.LoadImage(mImageUrl, imageview);

		TextView price = (TextView) findViewById(R.id.de_typ);
		price.setText(bundle.getString("price"));

		TextView size = (TextView) findViewById(R.id.de_size);
		size.setText(bundle.getString("textViewAppSize"));

		TextView describ1 = (TextView) findViewById(R.id.p_intro);
		describ1.setText(bundle.getString("textViewAppDescrib"));

		TextView describ2 = (TextView) findViewById(R.id.p_intro1);
		describ2.setText(Html.fromHtml(bundle.getString("body")));

		mID = bundle.getString("ID");
		mVersion = bundle.getString("version");

		ImageView score = (ImageView) findViewById(R.id.de_star);
		// "score" holds a drawable resource ID, not a number to display.
		score.setImageResource(bundle.getInt("score"));

		mAppUrl = bundle.getString("appUrl");

		btBuy = (Button) findViewById(R.id.de_buy);
		mProgressBar = (ProgressBar) findViewById(R.id.detailprogressBar);
		// Picks up a download already started for this app ID, so reopening the page shows its
		// progress and the matching button state.
		mDownloader = Utils.getDownloader(mID); 
		btBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mDownloader!=null)
				{
					// Resume: back to WAITDOWNLOAD, and the button shows pause.
					if(mDownloader.getDownLoadSates() == DownLoadSates.PAUSE ||
					   mDownloader.getDownLoadSates() == DownLoadSates.FAILED)
					{
						//继续下载
						mDownloader.SetDownLoadSates(DownLoadSates.WAITDOWNLOAD);
						mProgressBar.setVisibility(View.VISIBLE);
						btBuy.setBackgroundResource(R.drawable.detail_pause);	
					}else if(mDownloader.getDownLoadSates() != DownLoadSates.DOWNLOADING &&
                     mDownloader.getDownLoadSates() != DownLoadSates.WAITDOWNLOAD){
						// Only COMPLETE is handled in this branch; any other state leaves the
						// click without effect.
						if(mDownloader.getDownLoadSates() == DownLoadSates.COMPLETE)
			    		{
			    			/*			    			
			    			 * app未下载到本地情况:
			    			 *  1.版本不同需要下载
			    			 *  2.版本相同:未安装，安装不成功
			    			 *  
			    			 * app下载到本地:
			    			 *  1.版本不同：重新下载
			    			 *  2.版本相同：未安装，安装不成功
			    			 */		
							int cmpResult = mDownloader.mCurrentVersion.compareTo(mVersion);
							// Only equality is used, so any other version string counts as
							// different and leads to a new download.
							if(cmpResult==0)
							{
								File file = new File(mDownloader.mCurrentLocal);
								// The file can be gone even though the state says COMPLETE; then
								// the download is redone instead of launching the installer.
								if(file.exists())
								{
									//安装
									mProgressBar.setVisibility(View.INVISIBLE);
					    	        Uri uri = Uri.fromFile(new File(mDownloader.mCurrentLocal));  
					        	 	Intent intent = new Intent(Intent.ACTION_VIEW);
					        	 	intent.setDataAndType(uri, "application/vnd.android.package-archive"); 
					        	 	DetailActivity.this.startActivity(intent);	
								}
								else
								{
									//重新下载
			    		    		mProgressBar.setVisibility(View.VISIBLE);
			    		    		btBuy.setBackgroundResource(R.drawable.detail_pause);	    		    		
			    		    		// The old downloader is removed from the shared list before
			    		    		// the new one goes in at index 0, so the list never holds two
			    		    		// entries for this app ID; the new one starts in WAITDOWNLOAD
			    		    		// and a UrlGetTask is fired with the app ID.
			    		    		Utils.deleteDownloader(mDownloader);
			    		    		mDownloader = null;
			    		    		mDownloader = new Downloader(mAppUrl,apkPath(mName),mVersion,mImageUrl,
			    		    				mName,mID);
			    		    		Utils.getDownloaders().add(0, mDownloader);
			    		    		mDownloader.SetDownLoadSates(DownLoadSates.WAITDOWNLOAD);
			    					new UrlGetTask("http://apps.example/apps/dlcounts.php?sys=1&aid=" + mID).execute();
								}
							}else
							{
									//重新下载
			    		    		mProgressBar.setVisibility(View.VISIBLE);
			    		    		btBuy.setBackgroundResource(R.drawable.detail_pause);	    		    		
			    		    		Utils.deleteDownloader(mDownloader);
			    		    		mDownloader = null;
			    		    		mDownloader = new Downloader(mAppUrl,apkPath(mName),mVersion,mImageUrl,
			    		    				mName,mID);
			    		    		Utils.getDownloaders().add(0, mDownloader);
			    		    		mDownloader.SetDownLoadSates(DownLoadSates.WAITDOWNLOAD);
			    					new UrlGetTask("http://apps.example/apps/dlcounts.php?sys=1&aid=" + mID).execute();
							}
			    		}
					}
				    else
				    {
					//状态设置为暂停状态
					mDownloader.SetDownLoadSates(DownLoadSates.PAUSE);
				    // Reached while DOWNLOADING or WAITDOWNLOAD: the click pauses, and the button
				    // shows start.
				    mProgressBar.setVisibility(View.VISIBLE);
		    		btBuy.setBackgroundResource(R.drawable.detail_start);		    		
				    }
				}
				else{					
					//准备下载
					mProgressBar.setVisibility(View.VISIBLE);
		    		btBuy.setBackgroundResource(R.drawable.detail_pause);		    		
		    		Toast.makeText(DetailActivity.this,
							"开始下载:" + mName + "...", Toast.LENGTH_SHORT).show();
		    		mDownloader = new Downloader(mAppUrl,apkPath(mName),mVersion,mImageUrl,mName,mID);
		    		Utils.getDownloaders().add(0, mDownloader);
		    		//统计代码
		    		Log.i("TAG", mName);
		    		MobclickAgent.onEvent(DetailActivity.this, "app_down", mName, 1);
		    		mDownloader.SetDownLoadSates(DownLoadSates.WAITDOWNLOAD);
					new UrlGetTask("http://apps.example/apps/dlcounts.php?sys=1&aid=" + mID).execute();		    		
				}
			}

		});

		// 动态添加滚动图片
		String strs = bundle.getString("imageViewOtherPic");

		// "imageViewOtherPic" is a comma-separated list of image URLs, one ImageView per entry.
		String[] arstr = strs.split(",");

		RelativeLayout rvLayout = (RelativeLayout) findViewById(R.id.AppDetailScrollRelativeLayout);
		for (int i = 0; i < arstr.length; i++) {

			ImageView image = new ImageView(this);
			image.setScaleType(ScaleType.FIT_XY);
			ImageDownloadTask.LoadImage(arstr[i], image);

			LayoutParams params = new LayoutParams(
					Utils.dip2px(this, 140),
					Utils.dip2px(this, 210));
			// Images are 140dp wide with 12dp gaps: i=0 sits at 12dp, i=1 at 24+140=164dp, i=2 at
			// 36+280=316dp.
			params.leftMargin = Utils.dip2px(this, 12) * (i + 1)
					+ Utils.dip2px(this, 140) * i;
			params.topMargin = Utils.dip2px(this, 12);
			rvLayout.addView(image, params);
		}
		
		//搜索按钮
		Button searchButton = (Button) findViewById(R.id.detail_search);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetailActivity.this,
						SearchActivity.class);
				DetailActivity.this.startActivity(intent);
			}
		});
		
		//分享
		Button shareButton = (Button) findViewById(R.id.de_share);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares a message built from the app name and mAppUrl.
				UMSnsService.share(DetailActivity.this, "我在用 @学习应用大全，发现了一个很不错的应用--  "+mName+" ,下载地址：  "+mAppUrl, null);
			}
		});
		
		// Started last so mProgressBar and mDownloader are already set when the first tick runs at
		// zero delay.
		timer.schedule(timerTask, 0, 1000);
	}
	@Override
    protected void onResume() {
        super.onResume();
        
// Shows the state without acting on it: start image for paused or failed, pause image while
// downloading or waiting, and install, buy or update for a completed download.
if(mDownloader!=null)
{
if(mDownloader.getDownLoadSates() == DownLoadSates.PAUSE ||
   mDownloader.getDownLoadSates() == DownLoadSates.FAILED)
{
	mProgressBar.setVisibility(View.VISIBLE);
	btBuy.setBackgroundResource(R.drawable.detail_start);
}else if(mDownloader.getDownLoadSates() != DownLoadSates.DOWNLOADING &&
mDownloader.getDownLoadSates() != DownLoadSates.WAITDOWNLOAD)
{
if(mDownloader.getDownLoadSates() == DownLoadSates.COMPLETE)
{
/*			    			
* app未下载到本地情况:
*  1.版本不同需要下载
*  2.版本相同:未安装，安装不成功
*  
* app下载到本地:
*  1.版本不同：重新下载
*  2.版本相同：未安装，安装不成功
*/		
	int cmpResult = mDownloader.mCurrentVersion.compareTo(mVersion);
	if(cmpResult==0)
	{
		File file = new File(mDownloader.mCurrentLocal);
		if(file.exists())
		{
			//安装
			btBuy.setBackgroundResource(R.drawable.detail_install);			
		}
		else
		{
			// COMPLETE with the same version but no file on disk shows the buy image, as for an
			// app never downloaded.
			btBuy.setBackgroundResource(R.drawable.buy_button);
		}
	}else
	{
		// A version mismatch shows the update image; clicking then redownloads.
		btBuy.setBackgroundResource(R.drawable.detail_updates);
	}
	mProgressBar.setVisibility(View.INVISIBLE);
}
}
else
{
	mProgressBar.setVisibility(View.VISIBLE);
	btBuy.setBackgroundResource(R.drawable.detail_pause);		    		
}
}
else
{
	// No downloader for this ID: the bar is hidden and the buy image is shown.
	mProgressBar.setVisibility(View.INVISIBLE);
	btBuy.setBackgroundResource(R.drawable.buy_button);
}
	}

	@Override
	protected void onDestroy() {
		// Without cancel the timer thread keeps firing and posting updates for a destroyed
		// activity.
		timer.cancel();
		super.onDestroy();
	}

}
