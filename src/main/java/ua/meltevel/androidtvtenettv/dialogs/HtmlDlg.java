/*
 * Right-menu dialog whose message is rendered as HTML in a WebView placed in the text container.
 * The subtitle is hidden. The message is wrapped in a body with white text on a transparent
 * background.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import tenet.lib.base.utils.Utils;

public class HtmlDlg extends RightMenuDlg {

    private final WebView mWebView;

    public HtmlDlg(Context context) {
        super(context);
        mWebView = new WebView(context);
        // Not focusable, so remote focus stays on the menu actions.
        mWebView.setFocusable(false);
        mWebView.setFocusableInTouchMode(false);
        mWebView.setBackgroundColor(0);
        mTextsContainer.addView(mWebView);
        mTitle.setPadding(mTitle.getPaddingLeft(), Utils.dpToPx(40), mTitle.getPaddingRight(), mTitle.getPaddingBottom());
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mWebView.getLayoutParams();
        // Zero height with weight 1 makes the WebView fill the container's remaining height.
        lp.height = 0;
        lp.weight = 1;
        mSubtitle.setVisibility(View.GONE);
    }

    @Override
    public HtmlDlg setMessage(CharSequence message) {
        // A null message leaves the current page unchanged; this dialog is returned either way.
        if(message != null) {
            String text = "<body style='color: #ffffff; background-color: transparent;'>\n" +
                    message.toString() +
                    "</body>";
            // Relative references in the HTML resolve against this fixed base URL.
            mWebView.loadDataWithBaseURL("http://provider.example", text, "text/html", "UTF-8", null);
        }

        return (HtmlDlg) getThis();
    }
}
