/*
 * Adds two per-key rules to SimpleAdapter's usual binding of map keys to row views. For some keys,
 * the value is an image address loaded into an ImageView through ImageDownloadTask. For other
 * keys, the value decides whether a view shows. Callers register each key and view id with
 * PushUrlImageData or PushInvisbleView before rows are drawn, because getView reads both maps for
 * every row.
 */
package prilafen.xdf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListSimpleAdapter extends SimpleAdapter {
	/**
	 * Same list the superclass binds from; getView reads each row's map from it by position, so
	 * both must stay the same list.
	 */
	private List<? extends Map<String, ?>> mData;
	private HashMap<String, Integer> mUrlImageViews = new HashMap<String, Integer>();  // 显示网络图片的控件
	private HashMap<String, Integer> mInvisbleViews = new HashMap<String, Integer>();  // 值为"1"时才显示的控件

	public AppListSimpleAdapter(Context context,
                              List<? extends Map<String, ?>> data,
                              int resource,
                              String[] from,
                              int[] to)
	{
		super(context, data, resource, from, to);
		mData = data;
	}

	public void PushUrlImageData(String key, int viewId) {
		mUrlImageViews.put(key, viewId);
	}

	public void PushInvisbleView(String key, int viewId) {
		mInvisbleViews.put(key, viewId);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		Map<String, ?> data = mData.get(position);
		for (Map.Entry<String, Integer> item : mUrlImageViews.entrySet()) {
			// The value is cast to String, so keys registered here must map to strings in every
			// row.
			ImageDownloadTask.LoadImage((String)data.get(item.getKey()),
					(ImageView)view.findViewById(item.getValue()));
		}
		for (Map.Entry<String, Integer> item : mInvisbleViews.entrySet()) {
			// Only the exact string "1" shows the view; any other value, including null or a
			// missing key, hides it but keeps its space, since INVISIBLE is used rather than GONE.
			view.findViewById(item.getValue()).setVisibility(
					"1".equals(data.get(item.getKey())) ? View.VISIBLE : View.INVISIBLE);
		}
		return view;
	}
}
