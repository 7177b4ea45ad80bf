/*
 * Shows the app-store topics. In onCreate it fetches the topic list once, then shows the first
 * topic in a fixed header area and lays the rest out as tappable images, six to a ViewPager page.
 * GetDataTask parses the list into mTopicArrayList on a worker thread, and its onPostExecute
 * builds the pages into mListViews for MyPagerAdapter to serve. Tapping any topic opens
 * AppListActivity through TopicClickListener, the search button opens SearchActivity with no
 * keyword, and the back key asks for confirmation before ending the process.
 */
package prilafen.xdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicActivity extends Activity {

    private ViewPager mTopicScrollView;
    private ProgressDialog mWaitingDialog;
    private String mTopicUrl = "http://appstore.example/apps/topic.php?sys=andro";
    private ArrayList<TopicResource> mTopicArrayList = new ArrayList<TopicResource>();
    /**
     * One RelativeLayout per pager page, in page order; it is filled once in onPostExecute and
     * read by position in MyPagerAdapter.
     */
    private ArrayList<RelativeLayout> mListViews = new ArrayList<RelativeLayout>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic);

        mTopicScrollView = (ViewPager) findViewById(R.id.topichorizontalScrollView);
        // Shown before the task starts and dismissed in onPostExecute, whatever the result.
        mWaitingDialog = ProgressDialog.show(this, "数据处理", "加载中...", true, false);
        new GetDataTask().execute();

        Button btSearchButton = (Button) findViewById(R.id.topic_search);
        btSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TopicActivity.this, SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key opens the dialog; returning true keeps the
        // activity from finishing on its own.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            AlertDialog.Builder alertb = new AlertDialog.Builder(this);
            alertb.setTitle("真的要离开？").setMessage("你确定要离开？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The downloader cleanup runs before the process kills itself.
                            int nPid = Process.myPid();
                            // 反初始化下载器类
                            Utils.UnInitDownloader();

                            Process.killProcess(nPid);

                            unregisterReceiver(Utils.networkReceiver);
                            unregisterReceiver(Utils.installReceiver);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }).create();
            alertb.show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private class GetDataTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                URL url = new URL(mTopicUrl);
                JSONArray applists = new JSONArray(Utils.ConvertStreamToString(url.openStream()));

                // The reply must be an array whose first object holds "topic"; any missing key
                // fails the whole load with false.
                JSONObject subJsonObject = applists.getJSONObject(0);
                JSONArray topicArray = subJsonObject.getJSONArray("topic");
                for (int i = 0; i < topicArray.length(); ++i){
                    JSONObject tppicObject = topicArray.getJSONObject(i);
                    TopicResource topicResource = new TopicResource();
                    topicResource.mNane = tppicObject.getString("typename");
                    topicResource.mId = tppicObject.getString("ID");
                    topicResource.mPicUrl = tppicObject.getString("pic");
                    topicResource.mDescrip = tppicObject.getString("description");
                    // Topics are appended in reply order, and index 0 becomes the header topic.
                    mTopicArrayList.add(topicResource);
                }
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

        protected void onPostExecute(Boolean result) {
            mWaitingDialog.dismiss();
            // On failure only the dialog is dismissed, and neither the header nor the pager is
            // filled.
            if (result) {
                if (mTopicArrayList.size() > 0) {
                    TopicResource firstTopic = mTopicArrayList.get(0);
                    ImageDownloadTask.LoadImage(firstTopic.mPicUrl,
                            (ImageView)findViewById(R.id.topic_star));

                    ((TextView)findViewById(R.id.topic_txt1)).setText(firstTopic.mNane);
                    ((TextView)findViewById(R.id.topic_txt2)).setText(firstTopic.mDescrip);
                    findViewById(R.id.firstTopicLayout).setOnClickListener(
                            new TopicClickListener(firstTopic.mId, firstTopic.mNane));
                }
                RelativeLayout subView = null;
                // Cell sizes come from the pager's current size: each cell is half the width minus
                // 16 and a third of (height − 5) minus 4, placed with 8 and 4 pixel offsets.
                int nRLParentWidth = mTopicScrollView.getWidth();
                int nRLParentHeight = mTopicScrollView.getHeight()-5;
                int nSingleHeight = nRLParentHeight / 3;
                // Index i runs over the topics after the first (topic i+1), and every sixth one
                // starts a new page; for example, 7 remaining topics give two pages, of 6 and 1.
                for (int i = 0; i < mTopicArrayList.size() - 1; ++i) {
                    if (i % 6 == 0){
                        subView = new RelativeLayout(TopicActivity.this);
                        mListViews.add(subView);
                    }
                    RelativeLayout.LayoutParams singleTopicParams = new RelativeLayout.LayoutParams
                            (nRLParentWidth / 2 - 16, nSingleHeight - 4);
                    // The column is (i/3)%2 and the row is i%3, so each page fills the left column
                    // top to bottom, then the right. For example, i = 4 lands in the right column,
                    // middle row, at leftMargin width/2 + 8 and topMargin nSingleHeight + 4.
                    singleTopicParams.leftMargin = (i/3)%2 * nRLParentWidth/2 + 8;
                    singleTopicParams.topMargin = (i%3) * nSingleHeight + 4;

                    TopicResource singleTopic = mTopicArrayList.get(i + 1);
                    ImageView imageView = new ImageView(TopicActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setOnClickListener(new TopicClickListener(singleTopic.mId,
                            singleTopic.mNane));

                    subView.addView(imageView, singleTopicParams);
                    ImageDownloadTask.LoadImage(singleTopic.mPicUrl, imageView);
                }

                // The adapter is set only after every page is built, since getCount reads the size
                // of mListViews.
                mTopicScrollView.setAdapter(new MyPagerAdapter());

                super.onPostExecute(result);
            }
            else {
                super.onPostExecute(result);
            }
        }
    }
    /**
     * Holds one topic's id and name, so a tap opens AppListActivity with that topic's list URL,
     * the name as the title and Root "topiclist".
     */
    class TopicClickListener implements View.OnClickListener{
        private String mId;
        private String mName;
        TopicClickListener(String id, String name){
            mId = id;
            mName = name;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(TopicActivity.this, AppListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("AppListUrl",
                    "http://appstore.example/apps/topiclist.php?sys=andro&id=" +
                            mId);
            bundle.putString("AppListTitle", mName);
            bundle.putString("Root", "topiclist");
            intent.putExtra("data", bundle);
            startActivity(intent);
        }
    }
    /**
     * Serves the prebuilt pages. Each page's view is both what goes into the pager and the key
     * that is returned, so isViewFromObject is an identity check, and destroyItem only detaches
     * the view for later reuse.
     */
    private class MyPagerAdapter extends PagerAdapter {


        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(mListViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {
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
            return view==object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter keeps no state of its own to save.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

    }
}
