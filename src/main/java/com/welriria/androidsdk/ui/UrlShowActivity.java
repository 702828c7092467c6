/*
 * Displays the page named by the url extra, full screen, in a WebView with JavaScript enabled, and
 * keeps link navigation inside that WebView. The close image finishes the activity. The back key
 * steps back through the WebView history while any exists.
 */
package com.welriria.androidsdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.welriria.androidsdk.util.ResourceUtil;

public class UrlShowActivity extends Activity {
    private WebView url_webview;
    private ImageView url_close_imagevew;
    private Handler mHandler=new Handler();

    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 設置全屏
        setContentView(ResourceUtil.getResourcesIdByName(UrlShowActivity.this, "layout", "url_show"));
        String url = getIntent().getStringExtra("url");
        Log.i("info", "UrlShowActivity  url:  " + url);
        url_webview = (WebView) findViewById(ResourceUtil.getResourcesIdByName(UrlShowActivity.this, "id", "url_webview"));
        url_close_imagevew = (ImageView) findViewById(ResourceUtil.getResourcesIdByName(UrlShowActivity.this, "id",
                "url_close_imagevew"));
        WebSettings webSettings = url_webview.getSettings();
        webSettings.setJavaScriptEnabled(true);// 把JavaScript设置为可用
        url_webview.loadUrl(url);// 直接由Web程序加载一个URL
        // Loading the clicked URL here and returning true keeps links inside this WebView instead
        // of handing them to another app.
        url_webview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {// 重写这个方法，当点击WebView中的链接时，还在该WebView中显示内容
                view.loadUrl(url);
                return true;
            }
        });

        url_close_imagevew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UrlShowActivity.this.finish();
            }
        });
    }

     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {  
         if (keyCode == KeyEvent.KEYCODE_BACK && url_webview.canGoBack()) {  
        	 url_webview.goBack();  
             return true;  
         }  
         // Other keys, and back with no history left, return false without calling super.
         return false;  
     }; 

}
