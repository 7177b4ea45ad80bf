/*
 * Serves a fixed list of ImageViews as ViewPager pages. Each page's key object is the view itself:
 * it is added to the pager when instantiated and removed when destroyed, so isViewFromObject can
 * compare by identity.
 */
package prilafen.xdf;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

// 推荐主题，每页一张图片
public class ViewPagerAdapter extends PagerAdapter {
	private ArrayList<ImageView> mListViews;

	public ViewPagerAdapter(ArrayList<ImageView> listViews) {
		mListViews = listViews;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView(mListViews.get(position));
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager)container).addView(mListViews.get(position), 0);
		return mListViews.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
