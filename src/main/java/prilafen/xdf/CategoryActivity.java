/*
 * Shows a category list fetched as JSON: the top level when started without a "data" bundle, or
 * the children of one category when started with a "type". onCreate binds mlistItem to an
 * AppListSimpleAdapter and starts a single GetDataTask behind a progress dialog. The task builds
 * rows in the background and merges them on the UI thread. Tapping a row whose "type" is "1" opens
 * another CategoryActivity for its sub-categories; any other row opens AppListActivity with that
 * category's URL, its title and root key "Category". At the top level, Back asks for confirmation
 * before ending the process.
 */
package prilafen.xdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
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

public class CategoryActivity extends Activity {
	
	/**
	 * Null for the top-level instance, otherwise the parent category ID; it also decides the title
	 * bar and the Back handling.
	 */
	private String mType;
	private ListView mAppListView;
	private ProgressDialog mWaitingDialog;
	private String mCategoryUrl = "http://catalog.example/apps/category.php?sys=andro";
	private ArrayList<HashMap<String, Object>> mlistItem = new ArrayList<HashMap<String, Object>>();
	private AppListSimpleAdapter mlistItemAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The bundle is null for the top-level instance, so every later use of it checks for null
		// first.
		Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null)
        	mType = bundle.getString("type");
   	
        super.onCreate(savedInstanceState);

        // Only nested lists drop the title bar; the call has to come before setContentView.
        if (mType != null)
        	requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.category);
		
		if (bundle != null) {
			TextView categoryTitle = (TextView)findViewById(R.id.categoryTitle);
			categoryTitle.setText(bundle.getString("title"));
		}

		mAppListView = (ListView)findViewById(R.id.categoryListView);

        mlistItemAdapter = new AppListSimpleAdapter(this, mlistItem, R.layout.category_item,
                new String[] {"imageViewCategoryIcon", "textViewCategoryName"},
                new int[] { R.id.c_img, R.id.c_txt });
        
        mlistItemAdapter.PushUrlImageData("imageViewCategoryIcon", R.id.c_img);
        
        mAppListView.setAdapter(mlistItemAdapter);
        
        mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					
				HashMap<String, Object> data = mlistItem.get(position);
				 
				// The server's "type" string picks the target: "1" opens another category level,
				// and any other value opens the app list.
				if (((String) data.get("type")).equals("1")) {
					Intent intent = new Intent();
					intent.setClass(CategoryActivity.this, CategoryActivity.class);
					
					Bundle bundle = new Bundle();
					bundle.putString("type", (String)data.get("ID"));
					bundle.putString("title", (String)data.get("textViewCategoryName"));
					intent.putExtra("data", bundle);
					
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(CategoryActivity.this, AppListActivity.class);
					
					Bundle bundle = new Bundle();
					
					// AppListActivity appends its paging parameters to this URL, and the root
					// "Category" is the key under which it finds the apps array.
					bundle.putString("AppListUrl", "http://catalog.example/apps/category.php?sys=andro&type=" + ((String)data.get("ID")));
					bundle.putString("AppListTitle", (String)data.get("textViewCategoryName"));
					bundle.putString("Root", "Category");
					
					intent.putExtra("data", bundle);
					
					startActivity(intent);
				}
			}
		});
        
        // The category list is loaded once, with no paging.
        mWaitingDialog = ProgressDialog.show(this, "数据处理", "加载中...", true, false);        
        new GetDataTask().execute();
        
        Button btSearchButton = (Button)findViewById(R.id.category_search);
        btSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
    			Intent intent = new Intent();
    			intent.setClass(CategoryActivity.this, SearchActivity.class);
    			startActivity(intent);
			}
		});
	}

	/**
	 * Makes a single request; on failure it returns false, and the list stays empty behind the
	 * dismissed dialog.
	 */
	private class GetDataTask extends AsyncTask<Object, Void, Boolean> {
		private ArrayList<HashMap<String, Object>> mPage = new ArrayList<HashMap<String, Object>>(); // added to the list on the UI thread

		@Override
		protected Boolean doInBackground(Object... params) {
			
			try {
	        	URL url;
	        	// The type parameter is appended only for nested instances.
	        	if (mType == null)
	        		url = new URL(mCategoryUrl);
	        	else
	        		url = new URL(mCategoryUrl + "&type=" + mType);
	        	
	        	JSONArray jsonArray = new JSONArray(Utils.ConvertStreamToString(url.openStream()));

	        	JSONObject jsonObj = jsonArray.getJSONObject(0);
	        	
	        	// Entries are read from the "Category" array of the first object; a missing field
	        	// in any entry aborts the whole list.
	        	JSONArray CategoryJsonArray = jsonObj.getJSONArray("Category");
	        	
	        	for (int i = 0; i < CategoryJsonArray.length(); i++) {
	            	JSONObject CatogoryJsonObject = CategoryJsonArray.getJSONObject(i);
	            	
	            	HashMap<String, Object> map = new HashMap<String, Object>();
	                map.put("imageViewCategoryIcon", CatogoryJsonObject.getString("pic"));
	                map.put("textViewCategoryName", CatogoryJsonObject.getString("typename"));
	                map.put("ID", CatogoryJsonObject.getString("ID"));
	                map.put("type", CatogoryJsonObject.getString("type"));
	                
	                mPage.add(map);
	            }
			}catch (MalformedURLException e) {
				e.printStackTrace();
				return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}       	
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Always dismissed, because only one task runs per activity.
			mWaitingDialog.dismiss();
			if (result)
				mlistItem.addAll(mPage);
			mlistItemAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the top-level instance intercepts Back, and only the first press (repeat count 0);
		// nested instances go back normally.
		if (mType == null && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			
			AlertDialog.Builder alertbBuilder=new AlertDialog.Builder(this);
			alertbBuilder.setTitle("真的要离开？").setMessage("你确定要离开？").
			setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		    		// The downloader is shut down before the process is killed.
		    		int nPid = android.os.Process.myPid();
		    		Utils.UnInitDownloader();
		    		
		    		android.os.Process.killProcess(nPid);
		    		unregisterReceiver(Utils.networkReceiver);
		    		unregisterReceiver(Utils.installReceiver);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling only closes the dialog, and the activity stays open.
					dialog.cancel();
				}
			}).create();
			alertbBuilder.show();
			// Returning true consumes Back, so the activity is not finished while the dialog is
			// shown.
			return true;
		}
		 
		return super.onKeyDown(keyCode, event);
	}

}
