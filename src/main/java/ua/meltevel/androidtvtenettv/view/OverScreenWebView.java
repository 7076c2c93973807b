/*
 * Shows a provider marquee as transparent HTML over whatever layout it is attached to, through one
 * shared instance and one lazily built WebView. show() moves the WebView into a new parent when
 * needed and then reads the current marquee from IPTV. An unshown marquee is loaded and marked
 * shown; anything else hides the view. Text-line notifications re-run show() without moving the
 * view.
 */
package ua.meltevel.androidtvtenettv.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Marquee;

import ua.meltevel.androidtvtenettv.App;

public class OverScreenWebView {

    private WebView mWebView;
    public static OverScreenWebView current = new OverScreenWebView();

    WebView webView() {
        if(mWebView == null) {
            createWebView();
        }
        mWebView.setBackgroundColor(0x00000000);
        return mWebView;
    }

    private void onMarqueeLoaded(String v) {
        show(null);
    }

    public void show(View parent) {
        if(parent instanceof ViewGroup) {
            if(parent != webView().getParent()) {
                setToView(parent);
            }
        }

        Marquee marquee = IPTV.get().getMarquee();
        // A marquee that was already shown gives a null body, which hides the view; the fixed
        // fallback base URL is used only in that case and so is never loaded.
        showData(marquee != null && !marquee.wasShown ? marquee.window_html : null,
                marquee != null && !marquee.wasShown ? marquee.base_url : "http://tv-provider.example", marquee == null ? 0 : marquee.getShowSeconds());
    }

    void setToView(View view) {

        // The null check avoids building a WebView just to detach it; an existing one is removed
        // first so it never has two parents.
        ViewGroup parent = mWebView == null ? null : (ViewGroup)webView().getParent();
        if(parent != null) {
            parent.removeView(webView());
        }

        if(view instanceof ViewGroup) {
            if(mWebView == null) {
                createWebView();
            }
            if(mWebView == null) {
                return;
            }

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            ((ViewGroup)view).addView(webView(), lp);
        }
    }

    void showData(String body, String url, int showSeconds) {
        if(mWebView == null) {
            createWebView();
        }
        if(mWebView == null) {
            return;
        }


        // Cancels a pending hide from an earlier marquee, so an old timer cannot hide new content
        // early.
        webView().removeCallbacks(mHideView);

        if(TextUtils.isEmpty(body)) {
            webView().setVisibility(View.GONE);
            return;
        }
        webView().loadDataWithBaseURL(url, body, "text/html", "utf-8", null);
        webView().setVisibility(View.VISIBLE);
        // A duration of 15 seconds posts the hide after 15000 ms; zero or less keeps the marquee
        // up until the next show.
        if(showSeconds > 0) {
            webView().postDelayed(mHideView, (long) showSeconds *1000);
        }
        IPTV.get().getMarquee().wasShown = true;
    }

    Runnable mHideView = () -> {
        webView().setVisibility(View.GONE);
    };


    private void createWebView() {
        // Any failure leaves the field null, which setToView and showData check so that they do
        // nothing.
        try {
            mWebView = new WebView(App.get());
            WebSettings settings = mWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new WebViewClient(){});
            IPTV.getNotifManager().listenersTextLine.registerListener(this::onMarqueeLoaded);
        } catch (Throwable e) {
            mWebView = null;
        }
    }
}
