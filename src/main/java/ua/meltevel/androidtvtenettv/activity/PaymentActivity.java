/*
 * Hosts the payment web page. onCreate exposes JSPaymentInterface to page scripts as "javaint" and
 * hides the web view until a page finishes loading. It then asks IPTV for the payment URL and
 * loads it when the URL arrives. Page commands come back through javaInterfaceCommand and are
 * posted to the web view. Command 1 closes the screen; command 2 closes it and restarts the app
 * unless forceRestart is set. With forceRestart set, a back press restarts the app instead.
 */
package ua.meltevel.androidtvtenettv.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import tenet.lib.base.MyLog;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.JSPaymentInterface;
import ua.meltevel.androidtvtenettv.R;

public class PaymentActivity extends FragmentActivity
{
	WebView mWebView;
	View mProgress;
	/**
	 * Read from the "forceRestart" extra that run sets.
	 */
	private boolean forceRestart = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		
		Intent intent = getIntent();
		if(intent != null)
			forceRestart = intent.getBooleanExtra("forceRestart", false);
		WebView.setWebContentsDebuggingEnabled(true);
		mProgress = findViewById(R.id.loadProgress);
		mWebView = findViewById(R.id.webView);
		// Hidden until the first onPageFinished, so a half-loaded page is not shown while the
		// progress view is up.
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.addJavascriptInterface(new JSPaymentInterface(this), "javaint");
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A secure page will not load plain-HTTP resources.
		mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				MyLog.log("Console: " + consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				MyLog.log("Page started:" + url);
				mProgress.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				MyLog.log("Page finished:" + url);
				mProgress.setVisibility(View.INVISIBLE);
				mWebView.setVisibility(View.VISIBLE);
				// After the first load the progress background turns transparent, so later loads
				// show the spinner over the visible page.
				mProgress.setBackgroundColor(Color.TRANSPARENT);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				// Returning false keeps every navigation inside this web view.
				return false;
			}
			
			
		});
		
		
		IPTV.get().loadPaymentUrl(url -> {
			mWebView.loadUrl(url);
		});
	}
	
	public static void run(Activity context, boolean forceRestart){
		context.startActivity(new Intent(context, PaymentActivity.class).putExtra("forceRestart", forceRestart));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The web view is resumed and paused together with the activity.
		mWebView.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mWebView.onPause();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		if(forceRestart)
			App.restart();
	}
	
	public void close(){
	
	}
	
	/**
	 * Any command other than 1 or 2 is ignored.
	 */
	private void onJavaInterfaceCommand(int command) {
		switch (command) {
			case 1:
				finish();
				break;
			case 2:
				finish();
				if(!forceRestart)
					App.restart();
				break;
		}
	}
	
	/**
	 * JavaScript interface calls arrive off the UI thread, so the command is posted to the web
	 * view before it touches the activity.
	 */
	public void javaInterfaceCommand(int command) {
		if(mWebView != null)
			mWebView.post(() -> onJavaInterfaceCommand(command));
	}
	
}
