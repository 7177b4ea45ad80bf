/*
 * Builds the path of an xdfDownload folder, on external storage when it is mounted and in the app
 * cache directory otherwise, and creates the folder if it is missing. deleteFile calls setFileDir
 * each time, so the folder is created as a side effect of deleting.
 */
package prilafen.xdf.utility;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileUtil {

    private static String TAG = "FileUtil";

    /**
     * Returns true only for the exact MEDIA_MOUNTED state, so a read-only mount returns false.
     */
    public static boolean checkSDCard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }

    /**
     * Nothing is stored; each call recomputes the path and returns it without a trailing
     * separator.
     */
    public static String setFileDir(Context context) {
        String dirpath = null;
        if (checkSDCard()) {
            dirpath = Environment.getExternalStorageDirectory() + File.separator
                    + "xdfDownload";
        } else {
            dirpath = context.getCacheDir().getAbsolutePath() + File.separator
                    + "xdfDownload";
        }
        File file = new File(dirpath);
        if (!file.exists()) {// 判断文件目录是否存在
            // mkdirs also creates missing parent folders; its result is only logged, so the path
            // is returned even if creation fails.
            boolean mkdir = file.mkdirs();
            Log.e(TAG, "文件不存在  创建文件    "+mkdir);
        } else {
            Log.e(TAG, "文件存在");
        }
        return dirpath;
    }

    // 删除下载目录中的指定文件
    public static void deleteFile(Context context, String apkName) {
        String macthPath = FileUtil.setFileDir(context) + apkName;
        File filesPath = new File(macthPath);
        filesPath.delete();
    }
}
