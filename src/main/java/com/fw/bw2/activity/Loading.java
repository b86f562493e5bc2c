/*
 * Shows a full-screen splash for about one second, then opens Login and finishes, so Back does not
 * return to it. The delay runnable is posted to navigateHandler itself and, when run, sends a
 * message back to the same handler. handleMessage then does the hand-over on the main thread.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.fw.bw2.R;

/**
 * 屏幕加载
 * 
 * 进入登陆页面
 */
public class Loading extends Activity {
    /**
     * Any message, whatever its what value, triggers the hand-over.
     */
    public Handler navigateHandler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
            Intent i = new Intent();
            i.setClass(Loading.this, Login.class);
            Loading.this.startActivity(i);
            Loading.this.finish();        
        }
    };
    
   Runnable delayRunnable = new Runnable()
   {
       @Override
       public void run() 
       {
            Message message = Message.obtain();
            message.what = 0;
            navigateHandler.sendMessage(message);
       }      
    };
    

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.loading);        
            // Posting to the handler that also receives the message lets one
            // removeCallbacksAndMessages(null) call drop either stage.
            navigateHandler.postDelayed(delayRunnable, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
            // Returning true with nothing added gives an empty options menu.
            return true;
    }

    @Override
    protected void onDestroy() 
    {
            // Drops the pending hand-over, so Login does not open after the splash is left.
            navigateHandler.removeCallbacksAndMessages(null);
            super.onDestroy();
    }

}
