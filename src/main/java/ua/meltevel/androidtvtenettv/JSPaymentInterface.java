/*
 * Bridge exposed to a payment page's JavaScript: the page can ask whether it runs in the TV app,
 * which always answers 1, and its close and apply calls are forwarded to the owning
 * PaymentActivity as the numeric commands defined here.
 */
package ua.meltevel.androidtvtenettv;

import android.webkit.JavascriptInterface;

import tenet.lib.base.MyLog;

import ua.meltevel.androidtvtenettv.activity.PaymentActivity;

public class JSPaymentInterface {
    private PaymentActivity mActivity;

    public final static int CMD_CLOSE = 1;
    public final static int CMD_APPLY_PAYMENT = 2;

    public JSPaymentInterface(PaymentActivity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public int isAndroidTv()
    {
        MyLog.log("isAndroidTv");
        return 1;
    }

    @JavascriptInterface
    public void closePayment()
    {
        mActivity.javaInterfaceCommand(CMD_CLOSE);
    }

    @JavascriptInterface
    public void applyPayment() {
        mActivity.javaInterfaceCommand(CMD_APPLY_PAYMENT);
    }

}
