/*
 * Asks the server, on a worker thread, whether a newer version exists for the app held by a
 * Downloader, and records the answer in that Downloader's mNewVersion. When the reply's "isnew" is
 * "yes", mNewVersion gets "newvers" and the task returns true; otherwise it gets "" and the task
 * returns false. Network or parse failures also return false and leave mNewVersion unchanged. The
 * listener must be set before execute, and onPostExecute calls it on the UI thread only for a true
 * result.
 */
package prilafen.xdf;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdataDownloaderTask extends AsyncTask<Void, Void, Boolean> {
    private Downloader mDownloader;
    public interface OnUpdataListener {
        void onUpdata();
    }

    OnUpdataListener mOnUpdataListener;
    public void setOnUpdataListener(OnUpdataListener l){
        mOnUpdataListener = l;
    }
    public UpdataDownloaderTask(Downloader downloader){
        mDownloader = downloader;
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = false;
        try {
            // The current version is URL-encoded, but the app id is appended as it is.
            String versionUrl = "http://appstore.example/apps/getversion.php?aid="
                    + mDownloader.mAppID + "&version="
                    + URLEncoder.encode(mDownloader.mCurrentVersion, "UTF-8");
            URL url = new URL(versionUrl);
            JSONArray appUpdata = new JSONArray(
                    Utils.ConvertStreamToString(url.openStream()));
            // The answer is read from the first entry of the "version" array inside the reply's
            // first object.
            JSONObject subJsonObject = appUpdata.getJSONObject(0)
                    .getJSONArray("version").getJSONObject(0);
            if (subJsonObject.getString("isnew").compareTo("yes") == 0) {
                mDownloader.mNewVersion = subJsonObject.getString("newvers");
                result = true;
            } else
                mDownloader.mNewVersion = "";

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
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(result && mOnUpdataListener != null){
            mOnUpdataListener.onUpdata();
        }
    }
}
