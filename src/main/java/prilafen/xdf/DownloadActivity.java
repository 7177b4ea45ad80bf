/*
 * Lists the shared downloaders in one of two tabs, chosen by mInstall: completed apps that are
 * installed, or everything else. ChangeCategory rebuilds the rows from Utils.getDownloaders()
 * whenever the tab changes, the screen resumes or the adapter reports a redownload. A one-second
 * timer calls notifyDataSetChanged so the progress shown in the rows keeps moving.
 */
package prilafen.xdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import prilafen.xdf.Downloader.DownLoadSates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadActivity extends Activity 
{
	private Button searchButton;
	private Button mBtInstall;
	private Button mBtDownlaod;
	private boolean mInstall = false;
	/**
	 * One empty map per row; the SimpleAdapter takes its row count from this list, while the row
	 * contents come from list.
	 */
	private ArrayList<HashMap<String, Object>> mlistItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Kept parallel to mlistItem: position n in both refers to the same downloader.
	 */
	private ArrayList<Downloader> list = new ArrayList<Downloader>();
	private DownloadListSimpleAdapter listItemAdapter;
	
	Timer timer = new Timer();
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			// 在UI线程刷新列表
			DownloadActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listItemAdapter.notifyDataSetChanged();
				}
			});
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// set the content view which is show in the main layout.xml
		setContentView(R.layout.downloadmgr);
		//设置一个ListItem的内容
		listItemAdapter = new DownloadListSimpleAdapter(this,mlistItem,//数据源 
				R.layout.list_item,//ListItem的XML实现
				new String[] {},                
		        new int[] {});
		// A redownload from a row changes the shared list, so the rows are rebuilt rather than
		// just redrawn.
		listItemAdapter.setOnUpdataListener(new DownloadListSimpleAdapter.OnUpdataListener() {
			
			@Override
			public void onUpdata() {
				ChangeCategory();
			}
		});
		ListView listView = (ListView) findViewById(R.id.downloadListView);  
		listView.setAdapter(listItemAdapter);
		
		// search button
		searchButton = (Button)findViewById(R.id.download_search);
		searchButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// start SearchActivity
				Intent intent = new Intent();  
				intent.setClass(DownloadActivity.this, SearchActivity.class);  
				startActivity(intent);

			}
		});
		
		mBtInstall = (Button)findViewById(R.id.download);
		mBtInstall.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	   
				// Selects the installed tab, then updates the tab images before the rows are
				// rebuilt.
				mInstall = true;
				ChangeButtonState();
				ChangeCategory();
			}
		});
		
		mBtDownlaod = (Button)findViewById(R.id.install);
		mBtDownlaod.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mInstall = false;
				ChangeButtonState();
				ChangeCategory();
			}
		});
		
		ChangeButtonState();
		// Started after listItemAdapter exists, since the first tick runs at once and dereferences
		// it.
		timer.schedule(timerTask, 0, 1000);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Rebuilding on resume catches installs and downloads that changed while another screen
		// was showing.
		ChangeCategory();
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	@SuppressWarnings("rawtypes")
	private void ChangeCategory(){
		mlistItem.clear();
		list.clear();
		for(Downloader downloader : Utils.getDownloaders())
		{
			if(mInstall)
			{
				// Installed tab: only completed downloads whose app is installed.
				if(downloader.getDownLoadSates() == DownLoadSates.COMPLETE &&
						Utils.AppIsInstall(this,downloader))
				{
				   list.add(downloader);
				   mlistItem.add(new HashMap());
				   // A null mNewVersion has not been checked yet; the task fills it in and
				   // refreshes the rows so an update button can appear.
				   if(downloader.mNewVersion == null)
				   {
					   UpdataDownloaderTask updataDownloaderTask = new UpdataDownloaderTask(downloader);
					   updataDownloaderTask.setOnUpdataListener(new UpdataDownloaderTask.OnUpdataListener() {
						
						@Override
						public void onUpdata() {
							listItemAdapter.notifyDataSetChanged();
						}
					});
					   updataDownloaderTask.execute();
				   }
				}
			}
			else
			{
				// Download tab: everything except completed apps that are already installed, so
				// finished but uninstalled APKs stay here.
				if(downloader.getDownLoadSates() == DownLoadSates.COMPLETE)
				{
		    		if(Utils.AppIsInstall(this,downloader))
		    			continue;
		    		
					list.add(downloader);
					mlistItem.add(new HashMap());
				}
				else
				{
					list.add(downloader);
					mlistItem.add(new HashMap());
				}
			}
		}
		// Passes the same list object this activity clears and refills, so the adapter always
		// reads the current rows.
		listItemAdapter.SetDownloads(list, mInstall);
		//通知底层数据改变
		listItemAdapter.notifyDataSetChanged();
	}
	private void ChangeButtonState(){
		if(mInstall)
        {
		   mBtDownlaod.setBackgroundResource(R.drawable.download);
		   mBtInstall.setBackgroundResource(R.drawable.installation_sel);
        }
        else{
        	mBtDownlaod.setBackgroundResource(R.drawable.download_sel);
    		mBtInstall.setBackgroundResource(R.drawable.installation);
        }
	}
}
