/*
 * Searches the app store for a keyword and shows the matching apps in a list that loads more pages
 * as the user scrolls to the bottom. The keyword comes either from the intent's "data" bundle or
 * from the edit box's editor action, and both paths go through Search(). Search() resets the list
 * and starts a GetDataTask for the first page. Each GetDataTask fetches one page starting at the
 * current row count, then on the UI thread appends it, sets the footer and clears mRequest. The
 * scroll listener starts the next load only while mRequest is null, and tapping a row passes that
 * row's fields to DetailActivity.
 */
package prilafen.xdf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {
    /**
     * The keyword is appended URL-encoded, followed by the paging parameters built in
     * doInBackground.
     */
    String mSearchUrl="http://appstore.example/apps/searchlist.php?sys=andro&keyword=";
    EditText mSearchEdit;
    private ListView mAppListView;
    /**
     * Rows shown by the adapter; each map holds the display keys plus the extra fields forwarded
     * to DetailActivity, and its size is the offset of the next page.
     */
    private ArrayList<HashMap<String, Object>> mlistItem = new ArrayList<HashMap<String, Object>>();
    private AppListSimpleAdapter mlistItemAdapter;
    String mKeyWord;
    /**
     * Becomes true once a page comes back shorter than Utils.RequestAppCount, which stops
     * scroll-triggered loads until Search() resets it.
     */
    private Boolean mAppToEnd = false;
    /**
     * The load in flight, or null; the scroll listener checks it so that page loads never overlap.
     */
    private GetDataTask mRequest;
    private View mLoadingView;
    /**
     * Set only while a first-page search runs; Search() refuses to start another while it is
     * non-null.
     */
    private ProgressDialog mWaitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search);
        mSearchEdit=(EditText)findViewById(R.id.s_et);
        mSearchEdit
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // The keyword is read here for any editor action, before the keyboard is
                        // hidden and the search starts.
                        mKeyWord=mSearchEdit.getText().toString();
                        InputMethodManager imm = (InputMethodManager) (mSearchEdit
                                .getContext().getSystemService
                                        (Context.INPUT_METHOD_SERVICE));
                        imm.toggleSoftInput(0,
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        Search();
                        return true;
                    }
                });
        // A "data" bundle carrying "KeyWord" pre-fills the box, so the Search() at the end of
        // onCreate runs at once; without it that call does nothing.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            mKeyWord=bundle.getString("KeyWord");
            mSearchEdit.setText(mKeyWord);
        }

        mAppListView=(ListView) findViewById(R.id.search);
        // Keys and view ids pair up by index, so both arrays must keep the same length and order.
        mlistItemAdapter = new AppListSimpleAdapter(
                SearchActivity.this,
                mlistItem,// 数据源
                R.layout.rank_item,// ListItem的XML实现
                new String[] { "imageViewAppIcon", "textViewAppName",
                        "textViewAppSize", "textViewAppDescrib",
                        "imageViewAppStar","price","oldprice" },
                // [rank_item.xml]中定义的id.
                new int[] { R.id.rank_img, R.id.txt_name, R.id.txt_size,
                        R.id.txt_des, R.id.item_star,R.id.text_price1,R.id.text_price });
        mlistItemAdapter.PushUrlImageData("imageViewAppIcon",R.id.rank_img);
        mlistItemAdapter.PushInvisbleView("oldpriceshow", R.id.price);
        // The footer is part of the list, so the adapter count includes it and the last position
        // belongs to it; it starts hidden and is shown only after a page suggests more rows exist.
        mLoadingView=((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loadingappitem, null);
        mAppListView.addFooterView(mLoadingView);
        mLoadingView.setVisibility(View.INVISIBLE);
        mAppListView.setAdapter(mlistItemAdapter);
        mAppListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 忽略底部加载视图的点击
                if (position >= mlistItem.size())
                    return;
                // Positions match mlistItem because the list has no header views.
                HashMap<String, Object> map=mlistItem.get(position);
                Intent detailIntent =new Intent(SearchActivity.this,DetailActivity.class);
                Bundle bundle=new Bundle();
                bundle.putString("imageViewAppIcon", (String) map.get("imageViewAppIcon") );
                bundle.putString("textViewAppName",(String) map.get("textViewAppName") );
                bundle.putString("textViewAppSize",(String) map.get("textViewAppSize") );
                bundle.putString("textViewAppDescrib",(String) map.get("textViewAppDescrib") );
                bundle.putString("imageViewOtherPic",(String) map.get("imageViewOtherPic") );
                bundle.putString("body",(String) map.get("body") );
                bundle.putString("price",(String) map.get("price") );
                bundle.putString("appUrl",(String) map.get("appUrl") );
                bundle.putString("version",(String) map.get("version") );
                bundle.putString("ID",(String) map.get("ID") );
                // imageViewAppStar always holds an Integer drawable id set in doInBackground, so
                // this unboxing cast holds for every row.
                bundle.putInt("score", (Integer) map.get("imageViewAppStar"));
                detailIntent.putExtra("data", bundle);
                SearchActivity.this.startActivity(detailIntent);
            }

        });
        mAppListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A next page needs all four conditions: no load in flight, more rows possible,
                // the footer (the count includes it) as the last visible row, and scrolling
                // stopped.
                if(mRequest==null && !mAppToEnd && view.getLastVisiblePosition()==view.getAdapter().getCount()-1 && scrollState==OnScrollListener.SCROLL_STATE_IDLE){
                    mRequest = new GetDataTask();
                    mRequest.execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        Search();
    }

    private class GetDataTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Rows are gathered here on the worker thread and moved into mlistItem only in
         * onPostExecute, so the adapter's data changes only on the UI thread.
         */
        private ArrayList<HashMap<String, Object>> mPage = new ArrayList<HashMap<String, Object>>(); // 在UI线程加入列表
        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                // Paging is by offset: idfrom is the number of rows already shown. After two full
                // pages of Utils.RequestAppCount rows, the next request starts at twice that
                // count; after Search() clears the list, it starts at 0.
                URL url = new URL(mSearchUrl+URLEncoder.encode(mKeyWord, "UTF-8")+"&idfrom="+mlistItem.size()+"&idcount="+Utils.RequestAppCount);
                JSONArray applists = new JSONArray(
                        Utils.ConvertStreamToString(url.openStream()));
                // The reply must be an array whose first object holds "searchlist"; a missing key
                // anywhere throws JSONException, and the whole page is dropped with false.
                JSONArray subJsonArray = applists.getJSONObject(0)
                        .getJSONArray("searchlist");
                for (int i = 0; i < subJsonArray.length(); i++) {
                    JSONObject subJsonObject = subJsonArray.getJSONObject(i);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("imageViewAppIcon",  subJsonObject.getString("pic"));
                    map.put("textViewAppName", subJsonObject.getString("name"));
                    map.put("textViewAppSize",subJsonObject.getString("size"));
                    map.put("textViewAppDescrib", subJsonObject.getString("description"));
                    map.put("imageViewOtherPic", subJsonObject.getString("otherpics"));
                    map.put("body", subJsonObject.getString("body"));
                    map.put("version", subJsonObject.getString("version"));
                    map.put("ID", subJsonObject.getString("ID"));
                    String price=subJsonObject.getString("price");
                    // An empty or "0" price is shown as 免费.
                    if(price.length()!=0 && price.equals("0")==false)
                        map.put("price", price);
                    else
                        map.put("price", "免费");
                    String oldprice=subJsonObject.getString("price_old");
                    // The old price is compared with the raw price. For example, price "0" with
                    // price_old "3" gives 免费, oldprice "3" and oldpriceshow "1", while an empty or
                    // equal old price gives "" and "0".
                    if(oldprice.length()!=0 && oldprice.equals(price)==false){
                        map.put("oldprice", oldprice);
                        map.put("oldpriceshow", "1");
                    }
                    else
                    {
                        map.put("oldprice", "");
                        map.put("oldpriceshow", "0");
                    }
                    map.put("appUrl", subJsonObject.getString("apk"));
                    // Scores "1" to "5" pick the matching star drawable; any other value, empty
                    // included, falls back to star_5.
                    if (subJsonObject.getString("score").equals("1"))
                        map.put("imageViewAppStar", R.drawable.star_1);
                    else if (subJsonObject.getString("score").equals("2"))
                        map.put("imageViewAppStar", R.drawable.star_2);
                    else if (subJsonObject.getString("score").equals("3"))
                        map.put("imageViewAppStar", R.drawable.star_3);
                    else if (subJsonObject.getString("score").equals("4"))
                        map.put("imageViewAppStar", R.drawable.star_4);
                    else if (subJsonObject.getString("score").equals("5"))
                        map.put("imageViewAppStar", R.drawable.star_5);
                    else
                        map.put("imageViewAppStar", R.drawable.star_5);
                    mPage.add(map);
                }
                // A short page means the server has no more rows; a full page leaves the footer
                // visible for another scroll-triggered load, even if that next page turns out
                // empty.
                if (subJsonArray.length()< Utils.RequestAppCount)
                    mAppToEnd =true;
                else
                    mAppToEnd =false;

            } catch (MalformedURLException e) {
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
        };

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog exists only for first-page loads started by Search(); later pages show
            // only the footer.
            if (mWaitingDialog!=null)
            {
                mWaitingDialog.dismiss();
                mWaitingDialog =null;
            }
            if (mAppToEnd)
                mLoadingView.setVisibility(View.INVISIBLE);
            else
                mLoadingView.setVisibility(View.VISIBLE);
            // On failure the rows stay as they were, but the adapter is still notified.
            if (result)
                mlistItem.addAll(mPage);
            mlistItemAdapter.notifyDataSetChanged();
            // Clearing mRequest lets the scroll listener start the next page, so it runs on every
            // completion, whether the load succeeded or failed.
            mRequest =null;
            super.onPostExecute(result);
        }
    }

    private void Search()
    {
        // An empty or missing keyword does nothing, and a repeated submit is ignored while the
        // waiting dialog is showing.
        if (mKeyWord!=null && mKeyWord.length()>0 && mWaitingDialog==null)
        {
            mLoadingView.setVisibility(View.INVISIBLE);
            mWaitingDialog = ProgressDialog
                    .show(SearchActivity.this, "数据处理",
                            "加载中...", true, false);
            // Resetting the end flag and clearing the rows makes the new task request from offset
            // 0.
            mAppToEnd =false;
            mlistItem.clear();
            mlistItemAdapter.notifyDataSetChanged();
            if (mRequest != null)
                mRequest.cancel(false);  // 上一个关键词还在加载的页不再加入列表
            mRequest = new GetDataTask();
            mRequest.execute();
        }
    }
}
