/*
 * Shows the search page given in the "url" extra under a title taken from the "search" extra. The
 * WebView keeps every link inside itself and runs JavaScript with DOM storage, databases and
 * geolocation enabled. The on-screen back button and the back key both step back through page
 * history before leaving the screen. Geolocation prompts are answered automatically, using
 * isSameOrigin against the starting URL.
 */
package com.fw.bw2.activity;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.bw2.R;

public class NavigationView extends Activity {

	WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.navigationview);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Like the back key: page history first, then the screen closes.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					NavigationView.this.finish();
				}
			}
		});
        
        TextView title = (TextView) findViewById(R.id.textView_Title);
        title.setText(getIntent().getStringExtra("search"));
        
        webView = (WebView) findViewById(R.id.webView);
        
        WebSettings webSettings = webView.getSettings();
        // 设置WebView属性，能够执行Javascript脚本
        webSettings.setJavaScriptEnabled(true);
        //设置js访问本地缓存
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        final String cacheDirPath = getApplicationContext().getDir("database",
                Context.MODE_PRIVATE).getPath();
        webView.getSettings().setGeolocationEnabled(true);
        // Geolocation data is kept in the app-private "database" directory.
        webView.getSettings().setGeolocationDatabasePath(cacheDirPath);
        webView.requestFocus();
        
        // 设置Web视图
        webView.setWebViewClient(new WebViewClient() {
            // Loading every navigation in this WebView and returning true keeps links from opening
            // in an external browser.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	view.loadUrl(url);
                return true;
            }
        });
        
        final String startUrl = getIntent().getStringExtra("url");
        webView.setWebChromeClient(new WebChromeClient(){
            public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
                // Location is granted only to pages with the start URL's scheme, host and port.
                // The grant is not retained, so each later prompt is decided again. An origin on
                // another host or scheme is refused.
                callback.invoke(origin, isSameOrigin(origin, startUrl), false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }           
        });
        
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

	private static boolean isSameOrigin(String origin, String url) {
		// A missing origin or start URL never matches.
		if (origin == null || url == null) {
			return false;
		}
		Uri a = Uri.parse(origin);
		Uri b = Uri.parse(url);
		return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
				&& a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
				&& a.getPort() == b.getPort();
	}

	// 监听到用户按了返回按钮。
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when there is history. Otherwise the default handling runs and the
		// screen closes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
