/*
 * Shows the store's start screen: hot-word links, one banner image, a paged strip of topic images,
 * and an app list that loads more pages as the user scrolls to its end. onCreate wires the views
 * and starts two GetDataTask runs at once, one for the recommendation block and one for the first
 * page of apps. Each task parses JSON in the background into fields of this activity, then fills
 * the views in onPostExecute on the UI thread. mRequest and mAppToEnd gate the scroll listener so
 * that only one list page is fetched at a time and none after the last. The shared waiting dialog
 * is closed by whichever task path reaches it first.
 */
package prilafen.xdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends Activity 
{
	/**
	 * Picks what a GetDataTask parses and how it updates the screen; GetNoneTask is only the
	 * task's starting value, and any type other than the other three makes doInBackground return
	 * false.
	 */
	public enum GetDataTaskType
	{
		GetRecommendTask,         //获取推荐信息
		GetAppListInitTask,       //程序列表初始加载
		GetAppListContinueTask,   //程序列表继续加载
		GetNoneTask               //错误或没这种类型
	}
	
    private ProgressDialog mWaitingDialog;                            //等待提示框
    private View mLoadingView;                                        //自动刷新使用
    private ListView mAppListView;                                    //程序list
    private AppListSimpleAdapter mlistItemAdapter;                    //程序list适配器
    /**
     * Backs the list adapter and only grows, always on the UI thread in onPostExecute; its size is
     * also the idfrom offset sent for the next page.
     */
    private ArrayList<HashMap<String, Object>> mlistItem = new ArrayList<HashMap<String, Object>>(); //程序list数据
    private String mRecommendUrl = "http://app.xdf.cn/apps/index.php?sys=andro";                    //获取推荐的地址
    private String mAppListUrl = "http://app.xdf.cn/apps/category.php?sys=andro&type=188";    //程序列表的分类地址
    /**
     * Holds the list-page task in flight, or null when none is running; the scroll listener starts
     * a new page only while this is null, and onPostExecute clears it. The recommendation task is
     * never stored here.
     */
    private GetDataTask mRequest;                                                                      //获取数据
    private ViewPager mTopicViewPager;                                   //推荐主题预览
    private ImageView mIdimageView;                                      //推荐图片
    private ArrayList<TextView> mHotWordTextViewArrayList = new ArrayList<TextView>();        //推荐热词
    private ArrayList<String> mHotWordArrayList = new ArrayList<String>();                    //推荐热词数据
    private ArrayList<TopicResource> mTopicArrayList = new ArrayList<TopicResource>();        //推荐主题
    private String mAdPicUrl;                                                                 //推荐图片地址
    private String mAdUrl;                                                                    //推荐图片链接
    private PointPageView mPointPageView;                                                     //当前页点显示
    /**
     * Set in the background when a page comes back shorter than Utils.RequestAppCount; once true,
     * scrolling to the bottom no longer requests pages.
     */
    private Boolean mAppToEnd = false;                                                        //程序数据已经取完
	
    @Override  
	//程序加载时触发该函数
    protected void onCreate(Bundle savedInstanceState) 
    {  
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.recommend);

        //初始化推荐热词
        mHotWordTextViewArrayList.add((TextView)findViewById(R.id.textViewHotWord1));
        mHotWordTextViewArrayList.add((TextView)findViewById(R.id.textViewHotWord2));
        mHotWordTextViewArrayList.add((TextView)findViewById(R.id.textViewHotWord3));
        mHotWordTextViewArrayList.add((TextView)findViewById(R.id.textViewHotWord4));
        // All four hot-word views share the same listener shape; each view's text is filled later
        // from mHotWordArrayList by index.
        for (int i = 0; i < mHotWordTextViewArrayList.size(); i++)
        {
        	//设置推荐词的点击事件
        	mHotWordTextViewArrayList.get(i).setOnClickListener(new OnClickListener()
        	{
    			@Override
    			public void onClick(View v) 
    			{
    				Intent intent = new Intent(RecommendActivity.this, SearchActivity.class);
    				Bundle bundle = new Bundle();
    				// The keyword is read from the clicked view when it is clicked, so it is
    				// whatever text the recommendation task wrote there, or the layout's text if
    				// that task has not finished.
    				bundle.putString("KeyWord", ((TextView)v).getText().toString());
    				intent.putExtra("data", bundle);
    				startActivity(intent);
    			} 
        	});
        }
        
        //初始化推荐图片ImageView
        mIdimageView = (ImageView)findViewById(R.id.idImageView);
        mIdimageView.setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v) 
			{
				// mAdUrl stays null until the recommendation data is parsed, so taps on the banner
				// before then do nothing.
				if (null != mAdUrl)
				{
					Uri uri = Uri.parse(mAdUrl);  
					Intent it  = new Intent(Intent.ACTION_VIEW, uri);  
					startActivity(it); 
				} 
			} 
    	});
    	
        //初始化推荐主题相关控件
        mPointPageView = (PointPageView)findViewById(R.id.pointPageView);
        mTopicViewPager = (ViewPager)findViewById(R.id.topicViewPage);
        mTopicViewPager.setOnPageChangeListener(new OnPageChangeListener() 
        {  
            public void onPageSelected(int position) 
            {  
            	// Keeps the page-dot indicator on the same index as the visible topic page.
            	mPointPageView.setPageIndex(position);
            }  
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
            {  
            	
            }  
            public void onPageScrollStateChanged(int state) 
            {  
            	
            }  
        });  
        
        //初始化程序列表相关控件
        mAppListView = (ListView)findViewById(R.id.appListView);                
        mlistItemAdapter = new AppListSimpleAdapter(this, 
                mlistItem, 
                R.layout.rank_item, 
                new String[] { "imageViewAppIcon","textViewAppName", "textViewAppSize","textViewAppDescrib", "imageViewAppStar","price","oldprice" },
                new int[] { R.id.rank_img,R.id.txt_name,R.id.txt_size,R.id.txt_des,R.id.item_star,R.id.text_price1,R.id.text_price });
        // Registers the icon key and the "oldpriceshow" key with the adapter, tying them to
        // R.id.rank_img and R.id.price; doInBackground stores "0" or "1" under "oldpriceshow" for
        // each row.
        mlistItemAdapter.PushUrlImageData("imageViewAppIcon",R.id.rank_img);
        mlistItemAdapter.PushInvisbleView("oldpriceshow", R.id.price);
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // The footer is inflated without a parent and added before setAdapter, since older
        // ListView versions accept footers only before an adapter is set.
        mLoadingView = inflater.inflate(R.layout.loadingappitem, null);
        mAppListView.addFooterView(mLoadingView);
        // Kept hidden until the first page shows whether more rows remain.
        mLoadingView.setVisibility(View.INVISIBLE);
        mAppListView.setAdapter(mlistItemAdapter);    
        mAppListView.setOnItemClickListener(new OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				//底部加载项没有程序
				if (position >= mlistItem.size())
					return;
				//点击列表中的程序，跳转到程序的详细信息界面
				HashMap<String, Object> data = mlistItem.get(position);
				Intent intent = new Intent(RecommendActivity.this, DetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("imageViewAppIcon", (String)data.get("imageViewAppIcon"));
				bundle.putString("textViewAppName", (String)data.get("textViewAppName"));
				bundle.putString("textViewAppSize", (String)data.get("textViewAppSize"));
				bundle.putString("textViewAppDescrib", (String)data.get("textViewAppDescrib"));
				bundle.putString("imageViewOtherPic", (String)data.get("imageViewOtherPic"));
				bundle.putString("appUrl", (String)data.get("appUrl"));
				bundle.putString("price", (String)data.get("price"));
				bundle.putString("body", (String)data.get("body"));
				bundle.putString("version", (String)data.get("version"));                           
				bundle.putString("ID", (String)data.get("ID"));
				// The star entry holds a drawable resource id boxed as Integer, set for every row
				// in doInBackground, so the unboxing cast does not meet null.
				bundle.putInt("score", (Integer)data.get("imageViewAppStar"));
				intent.putExtra("data", bundle);
				startActivity(intent);
			}
        });       
        
        //对列表设置滚动监听事件
        mAppListView.setOnScrollListener(new OnScrollListener() 
        {            
            public void onScrollStateChanged(AbsListView view, int scrollState) 
            {            	
                // A scroll ending at the bottom while a page is still loading is ignored; the user
                // must scroll again after mRequest clears.
                if (mRequest == null)
                {
                    //数据已经取完
                    if (mAppToEnd)
                    {
                        return;
                    }
                    //判断是否滚动到底部
                    if (view.getLastVisiblePosition() == view.getAdapter().getCount() - 1) 
                    {
                        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
                        { 
      	                   //获取更多程序信息
      	                   mRequest = new GetDataTask();
      	                   // The offset is the number of rows already loaded; with 20 rows the
      	                   // query asks for idfrom=20 and idcount=Utils.RequestAppCount.
      	                   mRequest.execute(GetDataTaskType.GetAppListContinueTask, mAppListUrl + "&idfrom=" + mlistItem.size() + "&idcount=" + Utils.RequestAppCount);
                       }   
                    } 
                }
            } 

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount){} 
        }); 
        
        //以加载等待提示框方式到网络获取推荐信息
        mWaitingDialog = ProgressDialog.show(RecommendActivity.this, "数据处理", "加载中...",true, false);
        // The recommendation task isn't kept in mRequest, so it runs alongside the list task and
        // never blocks scroll loading.
        new GetDataTask().execute(GetDataTaskType.GetRecommendTask, mRecommendUrl);
        //开始到网络加载程序列表
        mRequest = new GetDataTask();
        // Stored in mRequest so that scroll-triggered loads can't begin until the first page has
        // arrived.
        mRequest.execute(GetDataTaskType.GetAppListInitTask, mAppListUrl + "&idfrom=0&idcount=" + Utils.RequestAppCount);
        
        //设置搜索监听事件
        Button  btSearchButton = (Button)findViewById(R.id.recommend_search);
        btSearchButton.setOnClickListener(
        		new OnClickListener()
        		{
        			public void onClick(View v) 
        			{
        				//跳转到搜索界面
        				Intent intent = new Intent(RecommendActivity.this, SearchActivity.class);
        				startActivity(intent);
        			}
        });
    }    
    
    //设置如果点击返回键时提示
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Only the first back-key event opens the dialog; held-down repeats fall through to the
    	// default handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0) 
    	{
        	AlertDialog.Builder builder = new AlertDialog.Builder(RecommendActivity.this);
        	
        	AlertDialog alertDialog = builder.setTitle("真的要离开？")    
        	       .setMessage("你确定要离开？")    
        	       .setPositiveButton("确定", new DialogInterface.OnClickListener()   
        	       {    
        	           public void onClick(DialogInterface dialog, int which)    
        	           {    
        		           	// Confirming shuts down the downloader and then ends the whole process
        		           	// by its own pid.
        		           	int nPid = android.os.Process.myPid();  
                           	Utils.UnInitDownloader();
                           	android.os.Process.killProcess(nPid); 
        		           	RecommendActivity.this.unregisterReceiver(Utils.networkReceiver);
        		            RecommendActivity.this.unregisterReceiver(Utils.installReceiver);
        	           }    
        	       })    
        	       .setNegativeButton("取消", new DialogInterface.OnClickListener()   
        	       {    
        	           public void onClick(DialogInterface dialog, int which)    
        	           {   
        	        	   dialog.cancel();
        	           }    
        	       }).create();
        	alertDialog.show();
        	return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}    
    } 
    
    //到网络获取数据
    private class GetDataTask extends AsyncTask<Object, Void, Boolean> 
    {
    	private GetDataTaskType mtype = GetDataTaskType.GetNoneTask;
    	/**
    	 * Rows parsed off the UI thread are gathered here and merged into mlistItem in
    	 * onPostExecute, so the adapter's data changes only on the UI thread.
    	 */
    	private ArrayList<HashMap<String, Object>> mPage = new ArrayList<HashMap<String, Object>>(); //本次取到的程序，在UI线程加入列表
    	
        protected Boolean doInBackground(Object... params) 
        {
        	mtype = (GetDataTaskType)params[0];
        	try 
        	{
    			// The whole response is read as one JSON array and only element 0 is used; a bad
    			// address, an I/O failure or invalid JSON ends the task with false.
    			JSONArray jsonArray = new JSONArray(Utils.ConvertStreamToString(new URL((String)params[1]).openStream()));
    			if (mtype == GetDataTaskType.GetRecommendTask)
    			{
    				// Errors inside the recommendation JSON are caught here, so the task still
    				// returns true and the screen shows whatever hot words, banner and topics were
    				// parsed before the error.
    				try
    				{
    					//获取推荐
    					JSONObject jsonObject = jsonArray.getJSONObject(0);  
    					JSONArray subJsonArray = jsonObject.getJSONArray("hotword"); 
    					for(int i=0;i<subJsonArray.length();i++) 
    					{  
    						JSONObject subJsonObject = subJsonArray.getJSONObject(i);  
    						mHotWordArrayList.add(subJsonObject.getString("tagname")); 
    					}
    					//获取推荐图片
    					JSONObject subJsonObject = jsonObject.getJSONArray("ad").getJSONObject(0);
    					mAdPicUrl = subJsonObject.getString("pic");
    					mAdUrl = subJsonObject.getString("picurl");
    					//获取推荐主题
    					subJsonArray = jsonObject.getJSONArray("topic");
    					for(int i=0;i<subJsonArray.length();i++) 
    					{  
    						subJsonObject = subJsonArray.getJSONObject(i);
    						TopicResource topic = new TopicResource();
    						topic.mNane = subJsonObject.getString("hotname");
    						topic.mId = subJsonObject.getString("ID");
    						topic.mPicUrl = subJsonObject.getString("pic");
    						topic.mDescrip = subJsonObject.getString("description");
    						mTopicArrayList.add(topic);
    					}
    				}
    				catch(JSONException e)  
    				{  
    					e.printStackTrace();  
    				}  
    			}
    			else if (mtype == GetDataTaskType.GetAppListInitTask || mtype == GetDataTaskType.GetAppListContinueTask)
				{
    				// Unlike the recommendation branch, a JSON error in a list page goes to the
    				// outer catch and returns false, so none of this page's rows reach the list.
    				JSONObject jsonObject = jsonArray.getJSONObject(0);
    				//获取App分类列表
					JSONArray subJsonArray = jsonObject.getJSONArray("Category");  
					for(int i = 0; i < subJsonArray.length(); i++) 
					{ 
						JSONObject subJsonObject = subJsonArray.getJSONObject(i); 
				        HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("imageViewAppIcon", subJsonObject.getString("pic"));
						map.put("textViewAppName", subJsonObject.getString("name"));
						map.put("textViewAppSize", subJsonObject.getString("size"));  
						map.put("textViewAppDescrib", subJsonObject.getString("description")); 
						map.put("imageViewOtherPic", subJsonObject.getString("otherpics")); 
						map.put("version", subJsonObject.getString("version")); 
						map.put("body", subJsonObject.getString("body")); 
						map.put("ID", subJsonObject.getString("ID")); 
						String price = subJsonObject.getString("price");
						// An empty or "0" price shows the free label; any other value is shown as
						// received.
						if(price.length() == 0 || price.equals("0"))
						{
							map.put("price", "免费");
						}
						else
						{
							map.put("price", price);
						}
						String oldPrice = subJsonObject.getString("price_old");
						// The old price is compared with the raw price string, so price "6" with
						// price_old "6" hides it (oldpriceshow "0"), while price "6" with
						// price_old "9" shows "9" (oldpriceshow "1").
						if(oldPrice.length() == 0 || oldPrice.equals(price))
						{
							map.put("oldprice", "");
							map.put("oldpriceshow", "0");
						}
						else
						{
							map.put("oldprice", oldPrice);
							map.put("oldpriceshow", "1");
						}
						map.put("appUrl", subJsonObject.getString("apk")); 
				        
						//显示用相应星星数 
						if (subJsonObject.getString("score").equals("1"))
						{
							map.put("imageViewAppStar", R.drawable.star_1);  
						}
						else if (subJsonObject.getString("score").equals("2"))
						{
							map.put("imageViewAppStar", R.drawable.star_2);  
						}
						else if (subJsonObject.getString("score").equals("3"))
						{
							map.put("imageViewAppStar", R.drawable.star_3);  
						} 
						else if (subJsonObject.getString("score").equals("4"))
						{
							map.put("imageViewAppStar", R.drawable.star_4);  
						} 
						else if (subJsonObject.getString("score").equals("5"))
						{
							map.put("imageViewAppStar", R.drawable.star_5);  
						} 
						else
						{
							map.put("imageViewAppStar", R.drawable.star_5);
						} 
				        
				        mPage.add(map);
					} 
					// A page shorter than requested means the server has no more rows, so no
					// further pages are asked for. A page of exactly the requested size leaves
					// this false, and the next request may return zero rows, which then sets it.
					if (subJsonArray.length() < Utils.RequestAppCount)
					{
						mAppToEnd = true;
					}
				}
    			else
    			{
    				return false;
    			}
			} 
        	catch(MalformedURLException e) 
        	{  
    			e.printStackTrace();  
    			return false;
    		} 
    		catch(JSONException e) 
    		{  
	            e.printStackTrace();  
	            return false;
    		} 
    		catch(IOException e) 
    		{
	            e.printStackTrace();
	            return false;
    		}
            return true;
        }
        
        
        
        @Override  
        protected void onPostExecute(Boolean result) 
        {
        	// On failure nothing is merged. mRequest is cleared only when this task is the tracked
        	// list task, so a failed recommendation task doesn't release a list load still in
        	// flight. A failed list page leaves mAppToEnd unchanged, so the next scroll to the
        	// bottom retries it.
        	if (!result)
        	{
        		super.onPostExecute(result);
        		if (mWaitingDialog != null)
        		{
        			mWaitingDialog.dismiss(); 
        			mWaitingDialog = null;
        		}
        		if (mRequest == this)
        			mRequest = null;
        	}
        	else
        	{
        		if (mtype == GetDataTaskType.GetRecommendTask)
    			{
        			//设置推荐界面数据
        			for (int i = 0; i < mHotWordArrayList.size(); i++)
        			{
        				// Hot words are matched to text views by index, in the order the server
        				// sent them.
        				mHotWordTextViewArrayList.get(i).setText(mHotWordArrayList.get(i));
        			}
        			ImageDownloadTask.LoadImage(mAdPicUrl, mIdimageView);
        			ArrayList<ImageView> listViews = new ArrayList<ImageView>();
        			for (int i = 0; i < mTopicArrayList.size(); i++)
        			{
        				ImageView imgView = new ImageView(RecommendActivity.this);
        				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        				ImageDownloadTask.LoadImage(mTopicArrayList.get(i).mPicUrl, imgView);
        				listViews.add(imgView);
        				imgView.setOnClickListener(new TopicClickListener(mTopicArrayList.get(i).mId, mTopicArrayList.get(i).mNane));
        			}
        			// Each topic becomes one full-size image page whose tap opens that topic's app
        			// list; the dot indicator is sized to the page count and reset to the first
        			// page.
        			mTopicViewPager.setAdapter(new ViewPagerAdapter(listViews));
        			mPointPageView.setPageSize(listViews.size());
        			mPointPageView.setPageIndex(0);
        			//列表任务失败时等待框可能已被关闭
        			if (mWaitingDialog != null)
        			{
        				mWaitingDialog.dismiss(); 
        				mWaitingDialog = null;
        			}
    			}
        		else if (mtype == GetDataTaskType.GetAppListInitTask)
        		{
        			// Rows are appended to the adapter's own list and then announced, so the
        			// adapter sees the new data.
        			mlistItem.addAll(mPage);
        			mlistItemAdapter.notifyDataSetChanged();
					// The footer stays visible only while more pages may exist.
					if (mAppToEnd)
					{
						mLoadingView.setVisibility(View.INVISIBLE);
					}
					else
					{
						mLoadingView.setVisibility(View.VISIBLE);
					}
					// Releasing mRequest lets the next scroll to the bottom start a new page.
					mRequest = null;
        		}
        		else if (mtype == GetDataTaskType.GetAppListContinueTask)
        		{
        			// Same merge as the first page; the new rows are appended after the existing
        			// ones.
        			mlistItem.addAll(mPage);
        			mlistItemAdapter.notifyDataSetChanged();
					if (mAppToEnd)
					{
						mLoadingView.setVisibility(View.INVISIBLE);
					}
					else
					{
						mLoadingView.setVisibility(View.VISIBLE);
					}
					mRequest = null;
        		}
            	super.onPostExecute(result);
        	}
        }
    }
    
    
    //以下为推荐主题点击监听代码
    class TopicClickListener implements OnClickListener 
    {	
    	/**
    	 * Each listener keeps the id and name of the one topic its image was built for.
    	 */
    	private String mId;
    	private String mName;
    	
    	TopicClickListener(String id, String name)
    	{
    		mId = id;
    		mName = name;
    	}
    	
		public void onClick(View v) 
		{
			Intent intent = new Intent(RecommendActivity.this, AppListActivity.class);
			Bundle bundle = new Bundle();
			// The topic id is appended to the topic-list query; the title and "Root" value are
			// passed to AppListActivity inside the "data" bundle.
			bundle.putString("AppListUrl", "http://app.xdf.cn/apps/topiclist.php?sys=andro&id=" + mId);
			bundle.putString("AppListTitle", mName);
			bundle.putString("Root", "topiclist");
			intent.putExtra("data", bundle);
			startActivity(intent);
		}
    }
}
