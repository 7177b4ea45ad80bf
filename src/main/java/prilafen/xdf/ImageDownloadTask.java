/*
 * Loads bitmaps from URLs into ImageViews and keeps decoded bitmaps in a static map keyed by URL.
 * LoadImage serves cache hits at once; otherwise it blanks the view and decodes the image in the
 * background. When decoding finishes, onPostExecute caches the bitmap and shows it only if the
 * view still belongs to that URL.
 */
package prilafen.xdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.HashMap;

public class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
	private static HashMap<String, Bitmap> sm_bitmaps = null;

	private String url;
    private ImageView imageView = null;
	public static void ClearCacheImage() {
		if (sm_bitmaps != null)
			sm_bitmaps.clear();
	}
    
	public static void LoadImage(String url, ImageView imageView) {
    	// The tag records the latest URL for this view, so a slower earlier task finds a mismatch
    	// and leaves the view alone.
    	imageView.setTag(url);
    	if (sm_bitmaps == null)
    		sm_bitmaps = new HashMap<String, Bitmap>();
    	if (sm_bitmaps.containsKey(url)) {
    		imageView.setImageBitmap(sm_bitmaps.get(url));
    	} else {
    	    imageView.setImageBitmap(null);
    		ImageDownloadTask task = new ImageDownloadTask();
       	    task.execute(url, imageView);
    	}
    }

	@Override
	protected Bitmap doInBackground(Object... params) {
		url = (String) params[0];
		imageView = (ImageView) params[1];
		return BitmapFactory.decodeStream(Utils.GetUrlStream(url));
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// 缓存只在UI线程改动；没取到的图片不缓存，下次再取
		if (result != null)
			sm_bitmaps.put(url, result);
		// 只有当视图仍对应这个地址时才显示图片
		if (imageView != null && url.equals(imageView.getTag()))
		    imageView.setImageBitmap(result);
	}

}
