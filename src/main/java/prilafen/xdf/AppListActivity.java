/*
 * Shows a paged list of apps fetched as JSON from a URL passed in the launching intent, and adds
 * one page at a time as the user scrolls to the bottom. onCreate reads the URL, the root key and
 * the title from the "data" bundle, binds the shared mlistItem rows to an AppListSimpleAdapter,
 * and starts the first GetDataTask behind a progress dialog. Each task builds its rows off the UI
 * thread in its own mPage list and merges them into mlistItem only in onPostExecute. onPostExecute
 * also clears mRequest, so the scroll listener can start the next page. mAppToEnd stops further
 * requests once a short page arrives, and tapping a row passes its fields to DetailActivity.
 */
package prilafen.xdf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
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

public class AppListActivity extends Activity {
    
    /**
     * Key of the JSON array that holds the app entries inside the response's first object; the
     * caller supplies it as "Root", for example "Category" from CategoryActivity.
     */
    private String mRootString;
    /**
     * Paging parameters are appended to this URL with "&", so it must already carry a query
     * string.
     */
    private String mAppListUrl;
    private TextView mAppListTitle;
    private ListView mAppListView;
    /**
     * Rows backing the adapter; each map holds the display keys plus the detail fields forwarded
     * to DetailActivity, and its size is the offset of the next page request.
     */
    private ArrayList<HashMap<String, Object>> mlistItem = new ArrayList<HashMap<String, Object>>();
    private ProgressDialog mWaitingDialog;
    /**
     * The page request in flight, or null when none is running; the scroll listener checks it so
     * that at most one load runs at a time.
     */
    private GetDataTask mRequest;
    private AppListSimpleAdapter mlistItemAdapter;
    private View mLoadingView;
    /**
     * Set once a page returns fewer than Utils.RequestAppCount entries; after that no further page
     * is requested.
     */
    private Boolean mAppToEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.category);
		
		Bundle bundle = getIntent().getBundleExtra("data");
		mRootString = bundle.getString("Root");
		mAppListUrl = bundle.getString("AppListUrl");
		
				
		mAppListTitle = (TextView)findViewById(R.id.categoryTitle);
		mAppListTitle.setText(bundle.getString("AppListTitle"));
		
		mAppListView = (ListView)findViewById(R.id.categoryListView);
        
        // Keys and view ids are paired by position: the first key fills rank_img,
        // "imageViewAppStar" (a drawable id) fills item_star, "oldprice" fills text_price, and so
        // on.
        mlistItemAdapter = new AppListSimpleAdapter(this, mlistItem, R.layout.rank_item,
                new String[] {"imageViewAppIcon", "textViewAppName", "textViewAppSize", "textViewAppDescrib", "imageViewAppStar", "price", "oldprice"},
                new int[] { R.id.rank_img, R.id.txt_name, R.id.txt_size, R.id.txt_des, R.id.item_star, R.id.text_price1, R.id.text_price });
        
        mlistItemAdapter.PushUrlImageData("imageViewAppIcon", R.id.rank_img);
        // The "oldpriceshow" key, set to "0" or "1" in doInBackground, is registered here against
        // the R.id.price view.
        mlistItemAdapter.PushInvisbleView("oldpriceshow", R.id.price);
        
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Footer shown under the rows while more pages may follow; it starts hidden and
        // onPostExecute toggles it.
        mLoadingView = inflater.inflate(R.layout.loadingappitem, null);
        mAppListView.addFooterView(mLoadingView);
        mLoadingView.setVisibility(View.INVISIBLE);
        
        mAppListView.setAdapter(mlistItemAdapter);
        
        mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The loading footer has no data behind it
				if (position >= mlistItem.size())
					return;
				
				// Values are cast back to the types doInBackground stored: strings for the text
				// fields and an Integer drawable id under "imageViewAppStar". The "score" extra
				// therefore carries a resource id, not the raw 1 to 5 value.
				HashMap<String, Object> data = mlistItem.get(position);
					Intent intent = new Intent();
					intent.setClass(AppListActivity.this, DetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("imageViewAppIcon", (String)data.get("imageViewAppIcon"));
		            bundle.putString("textViewAppName", (String)data.get("textViewAppName"));
		            bundle.putString("textViewAppSize", (String)data.get("textViewAppSize"));
		            bundle.putString("textViewAppDescrib", (String)data.get("textViewAppDescrib"));
		            bundle.putString("imageViewOtherPic", (String)data.get("imageViewOtherPic"));
		            bundle.putString("version", (String)data.get("version"));
		            bundle.putString("body", (String)data.get("body"));
		            	bundle.putString("price",  (String)data.get("price"));
		            bundle.putString("appUrl", (String)data.get("appUrl"));
		            bundle.putString("ID", (String)data.get("ID"));
		            bundle.putInt("score", (Integer)data.get("imageViewAppStar"));
		            intent.putExtra("data", bundle);
		            startActivity(intent);
			}
		});
        
        mAppListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
                  
				// Load the next page once the list has stopped at its last row
				if (mRequest == null && mAppToEnd == false && view.getLastVisiblePosition() == (view.getAdapter().getCount()-1) && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The item count includes the footer, so the check fires when the footer row
					// is the last visible one. For example, 20 rows plus the footer give a count
					// of 21, and the check fires at position 20. mRequest is set before execute,
					// so a second idle event finds it non-null.
					mRequest = new GetDataTask();
					mRequest.execute();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
        
        // Only the first page uses a blocking, non-cancelable dialog; later pages show only the
        // footer.
        mWaitingDialog = ProgressDialog.show(this, "数据处理", "加载中...", true, false);        
        // Assigned here as well, so scrolling during the first load cannot start a parallel
        // request.
        mRequest = new GetDataTask();
        mRequest.execute();
        
        Button btSearchButton = (Button)findViewById(R.id.category_search);
        btSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
    			Intent intent = new Intent();
    			intent.setClass(AppListActivity.this, SearchActivity.class);
    			startActivity(intent);
			}
		});
	}
		
	/**
	 * Loads one page starting at the current row count. It returns false on any URL, network or
	 * JSON failure, and the partly built page is then discarded.
	 */
	private class GetDataTask extends AsyncTask<Object, Void, Boolean> {
		private ArrayList<HashMap<String, Object>> mPage = new ArrayList<HashMap<String, Object>>(); // added to the list on the UI thread

		@Override
		protected Boolean doInBackground(Object... params) {
			
			try {
				// With 40 rows shown and a page size of 20, the query asks for
				// idfrom=40&idcount=20. mlistItem grows only in onPostExecute, so this offset
				// matches the rows already shown.
				URL url = new URL(mAppListUrl + "&idfrom=" + mlistItem.size() + "&idcount=" + Utils.RequestAppCount);
	        	JSONArray jsonArray = new JSONArray(Utils.ConvertStreamToString(url.openStream()));

	        	// getJSONObject and getJSONArray throw JSONException if the first object or the
	        	// mRootString array is missing, and that fails the whole page.
	        	JSONObject jsonObj = jsonArray.getJSONObject(0);
	        	
	        	JSONArray AppJsonArray = jsonObj.getJSONArray(mRootString);
	        	
	        	for (int i = 0; i < AppJsonArray.length(); i++) {
	            	JSONObject AppJsonObject = AppJsonArray.getJSONObject(i);
	            	
	            	HashMap<String, Object> map = new HashMap<String, Object>();
	                // getString throws if any of these fields is absent from one entry, so a
	                // single incomplete entry discards the whole page.
	                map.put("imageViewAppIcon", AppJsonObject.getString("pic"));
	                map.put("version", AppJsonObject.getString("version"));
	                map.put("textViewAppName", AppJsonObject.getString("name"));
	                map.put("textViewAppSize", AppJsonObject.getString("size"));
	                map.put("textViewAppDescrib", AppJsonObject.getString("description"));
	                map.put("imageViewOtherPic", AppJsonObject.getString("otherpics"));
	                map.put("body", AppJsonObject.getString("body"));
	                map.put("ID", AppJsonObject.getString("ID"));
	                
	                String Price = AppJsonObject.getString("price");
	                // An empty price or "0" is replaced by a fixed label.
	                if (Price.length() == 0 || Price.equals("0")) {
	                    map.put("price", "免费");
	                } else {
	                    map.put("price", Price);
	                }
	                
	                String PriceOld = AppJsonObject.getString("price_old");
	                // The raw price is compared, not the label. For example, price "3" and
	                // price_old "5" store "5" with oldpriceshow "1", while price "0" and price_old
	                // "0" store "" with "0".
	                if (PriceOld.length() == 0 || PriceOld.equals(Price)) {
	                	map.put("oldprice", "");
	                	map.put("oldpriceshow", "0");
	                } else {
	                	map.put("oldprice", PriceOld);
	                	map.put("oldpriceshow", "1");
	                }
	                map.put("appUrl", AppJsonObject.getString("apk"));
	                
	                // Scores "1" to "5" select the matching star drawable; any other value,
	                // including an empty one, falls back to star_5.
	                if (AppJsonObject.getString("score").equals("1")) {
	                    map.put("imageViewAppStar", R.drawable.star_1);
	                } else if (AppJsonObject.getString("score").equals("2")) {
	                    map.put("imageViewAppStar", R.drawable.star_2);
	                } else if (AppJsonObject.getString("score").equals("3")) {
	                    map.put("imageViewAppStar", R.drawable.star_3);
	                } else if (AppJsonObject.getString("score").equals("4")) {
	                    map.put("imageViewAppStar", R.drawable.star_4);
	                } else if (AppJsonObject.getString("score").equals("5")) {
	                    map.put("imageViewAppStar", R.drawable.star_5);
	                } else {
	                    map.put("imageViewAppStar", R.drawable.star_5);
	                }
	                
	                mPage.add(map);
	            }

	        	// Asking for 20 entries and receiving 7 marks the end. If the last page is exactly
	        	// full, one more request returning an empty array is needed before mAppToEnd is
	        	// set.
	        	if (AppJsonArray.length() < Utils.RequestAppCount)
	        		mAppToEnd = true;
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
			// The dialog exists only for the first load; nulling it makes later pages skip the
			// dismiss.
			if (mWaitingDialog != null) {
				mWaitingDialog.dismiss();
				mWaitingDialog = null;
			}
			
			// The footer stays visible only while more pages may follow.
			if (mAppToEnd == true) {
				mLoadingView.setVisibility(View.INVISIBLE);
			} else {
				mLoadingView.setVisibility(View.VISIBLE);
			}
			
        	// Cleared even on failure, so the next idle scroll at the bottom retries the same
        	// offset.
        	mRequest = null;
			if (result)
				mlistItem.addAll(mPage);
			// The adapter is notified after addAll so the new rows appear in the list.
			mlistItemAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
    }

}
