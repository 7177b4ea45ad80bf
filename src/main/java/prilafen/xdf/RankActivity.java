/*
 * Shows a paged ranking of apps loaded as JSON from a category endpoint, with tab buttons to
 * switch category and scroll-to-bottom loading of further pages. Each GetDataTask builds its
 * request from typid and the current list size. getJson parses one page into mPage on the
 * background thread, and onPostExecute moves that page into the adapter's list on the UI thread.
 * mRequest is non-null while a task runs, and progressDialog exists only during the first load of
 * a category; together they gate new loads. Tapping a row sends its fields to DetailActivity, and
 * Back asks for confirmation before ending the process.
 */
package prilafen.xdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private Button btn0,btn1, btn2,btn3;
	/**
	 * Category id appended to mRankurl; onClick changes it and every GetDataTask reads it when it
	 * builds its URL.
	 */
	private int typid = 184;// 分类类型ID
	private TextView title;
	private ListView listView;
	private String mRankurl = "http://store.example/apps/category.php?sys=andro&type=";

	/**
	 * Rows bound by simpleAdapter; each map uses the keys of the from-array below, and only
	 * onClick and onPostExecute change it, both on the UI thread.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private AppListSimpleAdapter simpleAdapter;
	private Context context = RankActivity.this;
	private ProgressDialog progressDialog;
	private LayoutInflater inflater;
	private View Footer;
	private GetDataTask mRequest;
	/**
	 * Set by getJson when a page comes back short; it stops scroll loading until a category switch
	 * resets it.
	 */
	private Boolean mAppToEnd = false;// 判断是否全部获取完成
	/**
	 * Keeps the background thread away from the adapter's list; it is cleared after every merge,
	 * so it is empty when each task starts.
	 */
	private ArrayList<HashMap<String, Object>> mPage = new ArrayList<HashMap<String, Object>>();// 后台取到的一页，在UI线程加入列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank);
		title = (TextView) findViewById(R.id.text_rank);
		btn1 = (Button) findViewById(R.id.btn1);
		btn2 = (Button) findViewById(R.id.btn2);

		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn1.setTextColor(Color.WHITE);
		btn1.setBackgroundResource(R.drawable.link_bg);
		listView = (ListView) findViewById(R.id.list_rank);
		// Keys pair with view ids by position, e.g. "score" goes to R.id.item_star and holds a
		// drawable id rather than text.
		simpleAdapter = new AppListSimpleAdapter(this, list, R.layout.rank_item,

		new String[] { "rank_img", "txt_name", "txt_size", "score", "txt_des",
				"price", "oldprice" },

		new int[] { R.id.rank_img, R.id.txt_name, R.id.txt_size,
				R.id.item_star, R.id.txt_des, R.id.text_price1, R.id.text_price });

		simpleAdapter.PushUrlImageData("rank_img", R.id.rank_img);
		// oldpriceshow is the "0" or "1" flag that getJson writes for each row.
		simpleAdapter.PushInvisbleView("oldpriceshow", R.id.price);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Footer = inflater.inflate(R.layout.loadingappitem, null);
		// The footer is added before setAdapter, which older ListView versions require; it stays
		// hidden until a page arrives that may have more after it.
		listView.addFooterView(Footer);
		Footer.setVisibility(View.INVISIBLE);
		listView.setAdapter(simpleAdapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		// Non-cancelable dialog for the first page; onPostExecute dismisses it and sets it to
		// null.
		progressDialog = ProgressDialog.show(context, "数据处理", "加载中...", true,
				false);
		mRequest = new GetDataTask();
		mRequest.execute();
		Button btSearchButton=(Button)findViewById(R.id.rank_search);
		btSearchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RankActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});
	}

	public void onClick(View v) {
		// Taps are ignored while a task runs or the dialog is up, so two tasks never fill mPage at
		// once.
		if (mRequest == null && progressDialog == null) {
			// Emptying list makes the next request start at idfrom=0.
			mAppToEnd = false;
			list.clear();
			Footer.setVisibility(View.INVISIBLE);
			simpleAdapter.notifyDataSetChanged();

			if (v == btn0) {
				typid = 183;
				title.setText(R.string.lf_rank);
				btn0.setTextColor(Color.WHITE);
				btn0.setBackgroundResource(R.drawable.link_bg);
				btn1.setTextColor(Color.rgb(0, 170, 0));
				btn1.setBackgroundResource(0);
				btn2.setTextColor(Color.rgb(0, 170, 0));
				btn2.setBackgroundResource(0);
				btn3.setTextColor(Color.rgb(0, 170, 0));
				btn3.setBackgroundResource(0);
			}
			if (v == btn1) {
				typid = 184;
				title.setText(R.string.f_rank);
				btn1.setTextColor(Color.WHITE);
				btn1.setBackgroundResource(R.drawable.link_bg);
				btn2.setTextColor(Color.rgb(0, 170, 0));
				btn2.setBackgroundResource(0);
			}
			if (v == btn2) {
				typid = 186;
				title.setText(R.string.n_rank);
				btn2.setTextColor(Color.WHITE);
				btn2.setBackgroundResource(R.drawable.link_bg);
				btn1.setTextColor(Color.rgb(0, 170, 0));
				btn1.setBackgroundColor(Color.TRANSPARENT);
			}
			if (v == btn3) {
				typid = 185;
				title.setText(R.string.c_rank);
				btn3.setTextColor(Color.WHITE);
				btn3.setBackgroundResource(R.drawable.link_bg);
				btn1.setTextColor(Color.rgb(0, 170, 0));
				btn1.setBackgroundColor(Color.TRANSPARENT);
				btn2.setTextColor(Color.rgb(0, 170, 0));
				btn2.setBackgroundColor(Color.TRANSPARENT);
				btn0.setTextColor(Color.rgb(0, 170, 0));
				btn0.setBackgroundColor(Color.TRANSPARENT);
			}
			progressDialog = ProgressDialog.show(context, "数据处理", "加载中...", true,
					false);
			mRequest = new GetDataTask();
			mRequest.execute();
		}
	}

	/**
	 * Expects a top-level array whose first object holds a "Category" array; each entry becomes
	 * one row map in mPage. A missing key throws JSONException, which ends the page early and
	 * keeps the rows already staged. A network or parse failure leaves mAppToEnd unchanged, so the
	 * footer stays and the next idle scroll at the bottom tries again.
	 */
	public void getJson(String url) {
		try {
			JSONArray jsonArray = new JSONArray(
					Utils.ConvertStreamToString(new URL(url).openStream()));
			JSONObject jsonObj = (JSONObject) jsonArray.get(0);
			JSONArray json = (JSONArray) jsonObj.get("Category");

			for (int i = 0; i < json.length(); i++) {
				JSONObject obj2 = json.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("rank_img", obj2.getString("pic"));
				map.put("txt_name", obj2.getString("name"));
				map.put("txt_size", obj2.getString("size"));
				map.put("txt_des", obj2.getString("description"));
				map.put("version", obj2.getString("version"));
				map.put("txt_des", obj2.getString("description"));
				map.put("imageViewOtherPic", obj2.getString("otherpics"));
				map.put("body", obj2.getString("body"));
				map.put("ID", obj2.getString("ID"));

				String strPrice = obj2.getString("price");
				// Empty or exactly "0" shows as free; "0.00" would pass through unchanged.
				if (strPrice.length() == 0 || strPrice.equals("0")) {
					map.put("price", "免费");
				} else {
					map.put("price", strPrice);
				}

				String strpriceold = obj2.getString("price_old");
				// The old price is hidden when empty or equal to the current one, e.g. price "3"
				// and price_old "3" give oldprice "" and flag "0".
				if (strpriceold.length() == 0 || strpriceold.equals(strPrice)) {
					strpriceold = "";
					map.put("oldprice", strpriceold);
					map.put("oldpriceshow", "0");
				} else {
					map.put("oldprice", strpriceold);
					map.put("oldpriceshow", "1");
				}
				map.put("appUrl", obj2.getString("apk"));
				// Only "1" to "4" pick a smaller star image; "5", "0", "3.5" or an empty string
				// all show five stars.
				if (obj2.getString("score").equals("1")) {
					// 1.0分的评分
					map.put("score", R.drawable.star_1);
				} else if (obj2.getString("score").equals("2")) {
					map.put("score", R.drawable.star_2);
				} else if (obj2.getString("score").equals("3")) {
					map.put("score", R.drawable.star_3);
				} else if (obj2.getString("score").equals("4")) {
					map.put("score", R.drawable.star_4);
				} else {
					// 其他评分按5分显示
					map.put("score", R.drawable.star_5);
				}

				mPage.add(map);

			}

			// A short page marks the end. With RequestAppCount 10, a page of 7 stops loading,
			// while a page of exactly 10 needs one more request, which returns 0 items and then
			// marks the end.
			if (json.length() < Utils.RequestAppCount) {
				mAppToEnd = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * view.getAdapter() is the ListView's wrapping adapter, so count includes the footer and count
	 * - 1 is the footer's position. Loading starts only once scrolling stops with the footer in
	 * view.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int lastVisibleIndex = view.getLastVisiblePosition();
		int count = view.getAdapter().getCount();
		if (mRequest == null && !mAppToEnd
				&& lastVisibleIndex == count - 1
				&& scrollState == SCROLL_STATE_IDLE) {
			mRequest = new GetDataTask();
			mRequest.execute();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {// 滚动事件

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions past the data rows belong to the footer.
		if (position >= list.size())// 底部加载项
			return;
		HashMap<String, Object> data = list.get(position);
		Intent intent = new Intent(RankActivity.this, DetailActivity.class);
		Bundle bundle = new Bundle();

		bundle.putString("imageViewAppIcon", (String) data.get("rank_img"));
		bundle.putString("textViewAppName", (String) data.get("txt_name"));
		bundle.putString("textViewAppSize", (String) data.get("txt_size"));
		bundle.putString("textViewAppDescrib", (String) data.get("txt_des"));
		bundle.putString("imageViewOtherPic",
				(String) data.get("imageViewOtherPic"));
		bundle.putString("version", (String) data.get("version"));
		bundle.putString("appUrl", (String) data.get("appUrl"));
		bundle.putString("body", (String) data.get("body"));
		bundle.putString("price", (String) data.get("price"));
		bundle.putString("ID", (String) data.get("ID"));
		// Unboxing is valid because getJson always stores an Integer drawable id under "score".
		bundle.putInt("score", (Integer) data.get("score"));

		intent.putExtra("data", bundle);
		startActivity(intent);
	}

	private class GetDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			// idfrom is the number of rows already shown, e.g. 20 after two pages of 10. list
			// changes only in onPostExecute, or in onClick while no task runs, so it is stable
			// during this read.
			String strJsonUrl = mRankurl + typid + "&idfrom=" + list.size()
					+ "&idcount=" + Utils.RequestAppCount;
			getJson(strJsonUrl);

			// Always true, so failures are not reported through the result.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Merging here on the UI thread keeps the adapter's data and notifyDataSetChanged in
			// step.
			list.addAll(mPage);
			mPage.clear();
			simpleAdapter.notifyDataSetChanged();
			if (mAppToEnd) {
				Footer.setVisibility(View.INVISIBLE);
			} else {
				Footer.setVisibility(View.VISIBLE);
			}

			// Clearing this last lets onClick and scroll loading start a new task.
			mRequest = null;
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 stops a held Back key from stacking dialogs; returning true consumes the
		// event so the activity isn't finished.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(this);
			alertbBuilder
					.setTitle("真的要离开？")
					.setMessage("你确定要离开？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// The downloader is shut down before the process is killed.
									int nPid = android.os.Process.myPid();
									Utils.UnInitDownloader();
									android.os.Process.killProcess(nPid);

									unregisterReceiver(Utils.networkReceiver);
									unregisterReceiver(Utils.installReceiver);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).create();

			alertbBuilder.show();

			return true;

		}
		return super.onKeyDown(keyCode, event);

	}
}
