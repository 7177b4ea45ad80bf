/*
 * Screen of five buttons. Search, download, about-us and feedback each open their own activity,
 * and share posts a fixed message through UMSnsService. The back key asks for confirmation before
 * leaving. Confirming stops the downloaders through Utils.UnInitDownloader and then kills the
 * app's own process.
 */
package prilafen.xdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.umeng.api.sns.UMSnsService;

public class More_Activity extends Activity {
	
	private Button buttonsearch;
	private Button buttondown;
	private Button buttonshare;
	private Button buttonaboutus;
	private Button buttonresponse;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.more_);
		
		buttonsearch =(Button) findViewById(R.id.function_top);
		buttondown =(Button) findViewById(R.id.function_bottom);
		buttonshare =(Button) findViewById(R.id.pro_top);
		buttonaboutus =(Button) findViewById(R.id.pro_center);
		buttonresponse =(Button) findViewById(R.id.pro_bottom);
		
		buttonsearch.setOnClickListener(new View.OnClickListener() {          //这里是匿名类的写法
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(More_Activity.this, SearchActivity.class);   //跳到搜索页面
				startActivity(intent);
			}
		});
		
		buttondown.setOnClickListener(new View.OnClickListener() {          
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(More_Activity.this, DownloadActivity.class);   //跳到下载页面
				startActivity(intent);
			}
		});
		
		buttonshare.setOnClickListener(new View.OnClickListener() {          //这里是匿名类的写法
			@Override
			public void onClick(View v) {			
				UMSnsService.share(More_Activity.this,"我在用 @学习应用大全，这里有很多的教育应用，你也来试试吧！",null);
			}
		});
		
		buttonaboutus.setOnClickListener(new View.OnClickListener() {          //这里是匿名类的写法
			@Override
			public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(More_Activity.this, AboutUsActivity.class);   //跳到关于我们页面
			startActivity(intent);
			}
		});
		
		buttonresponse.setOnClickListener(new View.OnClickListener() {          //这里是匿名类的写法
			@Override
			public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(More_Activity.this, ResponseActivity.class);   //跳到反馈页面
			startActivity(intent);
			}
		});
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of zero ignores auto-repeat while the key is held down, so one press
		// opens only one dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(this);
			alertbBuilder.setTitle("真的要离开？").setMessage("你确定要离开？").setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The downloaders are torn down before the process is killed, so their
							// cleanup runs while the app is still alive.
							int nPid = android.os.Process.myPid();
							Utils.UnInitDownloader();
							android.os.Process.killProcess(nPid);
							unregisterReceiver(Utils.networkReceiver);
							unregisterReceiver(Utils.installReceiver);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
		                    // Cancelling only closes the dialog and keeps the user on this screen.
		                    dialog.cancel();			
						}
					}).create();
			alertbBuilder.show();
			// Returning true consumes the back key, so the activity stays open while the dialog is
			// shown.
			return true;
		}
		// Every other key, and repeated back presses, get the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
}
