/*
 * Feedback form that sends the user's suggestion, phone and email to a server in one GET request.
 * The click handler checks that a suggestion was entered, shows a modal waiting dialog and starts
 * GetDataTask. The task reads the three fields, URL-encodes them into the query and opens and
 * closes the connection. onPostExecute closes the dialog and shows a success or failure toast. The
 * dialog field also marks a send in progress, so extra taps during a send are ignored.
 */
package prilafen.xdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ResponseActivity extends Activity 
{
	//意见箱
    private ProgressDialog mWaitingDialog;
    EditText textViewEmail;
    EditText textViewPhone;
    EditText textViewSugest;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) 
    {  
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.response);
        textViewEmail = (EditText)findViewById(R.id.editTextEmail);
        textViewPhone = (EditText)findViewById(R.id.editTextPhone);
        textViewSugest = ((EditText)findViewById(R.id.suggest));
        //监听提交控件
        ((Button)findViewById(R.id.send)).setOnClickListener(new View.OnClickListener()  
        {  
            public void onClick(View v) 
            {  
            	if(mWaitingDialog == null)
            	{
            		// Only the suggestion is required; phone and email may be sent empty.
            		if(textViewSugest.getText().toString().length() == 0)
                    {
                		AlertDialog.Builder builder = new AlertDialog.Builder(ResponseActivity.this);
                		builder.setMessage("请输入建议")    
	                    .setCancelable(false)    
	                    .setPositiveButton("OK", null);
                		builder.show();
                    	return;
                    }
            		// The dialog is shown before the task starts, so the mWaitingDialog check
            		// above blocks any second send until this one finishes.
            		mWaitingDialog = ProgressDialog.show(ResponseActivity.this, "数据处理", "发送中...",true, false);
            		new GetDataTask().execute();
            	}            	 
            }  
        });
        //初始化搜索
        Button  btSearchButton = (Button)findViewById(R.id.response_search);
        btSearchButton.setOnClickListener(
        new OnClickListener()
        {
			public void onClick(View v) 
			{
				Intent intent = new Intent(ResponseActivity.this, SearchActivity.class);
				startActivity(intent);
			}
        });
    }
    
    //到网络发送建议
    private class GetDataTask extends AsyncTask<Object, Void, Boolean> 
    {  
        protected Boolean doInBackground(Object... params) 
        {
        	try 
        	{
        		// Each field is URL-encoded as UTF-8 so that spaces, '&' and non-Latin text don't
        		// break the query. The stream is opened and closed at once and the reply is never
        		// read, so success means only that the request went through without an
        		// IOException.
        		new URL("http://app.xdf.cn/apps/guestbook.php?save&tele=" + URLEncoder.encode(textViewPhone.getText().toString(), "UTF-8") + "&mess=" + URLEncoder.encode(textViewSugest.getText().toString(), "UTF-8") + "&email=" + URLEncoder.encode(textViewEmail.getText().toString(), "UTF-8")).openStream().close(); 
        	} 
        	catch(MalformedURLException e) 
        	{  
    			e.printStackTrace();
    			return false;
    		} 
    		catch(IOException e) 
    		{
	            e.printStackTrace();
	            return false;
    		}
            return true;
        }
        
        @Override  
        protected void onPostExecute(Boolean result) 
        {
        	// Clearing the dialog field allows the send button to submit again.
        	mWaitingDialog.dismiss(); 
        	mWaitingDialog = null;
        	if (result)
    		{
        		Toast toast = Toast.makeText(ResponseActivity.this, "发送成功", 2);
    			toast.show(); 
    		}
        	else
        	{
        		Toast toast = Toast.makeText(ResponseActivity.this, "发送失败", 2);
    			toast.show(); 
        	}
        	super.onPostExecute(result);
        }
    }
    
}
