/*
 * Drives the Payment menu entry through to PaymentActivity and checks the address its WebView was
 * given. It then fetches that page and the form's target straight from the server with
 * MenuSteps.get, outside the WebView. Finally it calls the page's JavaScript bridge the way the
 * Close button would and expects the reel back on top.
 */
package ua.meltevel.androidtvtenettv.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.get;
import static ua.meltevel.androidtvtenettv.jobs.MenuSteps.menu;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.meltevel.androidtvtenettv.JSPaymentInterface;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.PaymentActivity;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;
import ua.meltevel.androidtvtenettv.host.Host;

/** Menu Payment: PaymentActivity opens the server's card page; paying is the bank's and stays unpaid; the page closes it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Test
    public void paymentPageOpensAndClosesUnpaid() throws Exception {
        Host h = new Host().start(null);
        menu(h, "Payment");
        assertTrue(h.top() instanceof PaymentActivity);
        WebView web = h.top().findViewById(R.id.webView);
        // Robolectric's WebView renders nothing; its shadow only records the address passed to
        // loadUrl, so that address is what gets checked.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://pay.example/card?ls=112233", url);
        // The page body is the assertion message, so a failure prints what the server actually
        // returned.
        assertTrue(get(url), get(url).contains("Лицевой счёт 112233"));
        String paid = get("http://pay.example/pay?ls=112233&sum=100");   // the page's form
        assertTrue(paid, paid.contains("не проведён"));
        ((JSPaymentInterface) shadowOf(web).getJavascriptInterface("javaint")).closePayment();   // the page's Close button
        // Settle first so the finish triggered by closePayment is processed before the top
        // activity is read.
        h.settle();
        assertTrue(h.top() instanceof ReelMainActivity);
    }
}
