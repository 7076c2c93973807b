/*
 * Presents a subscription package as a card with its price, state and description, and runs the
 * subscribe or unsubscribe flow on click. onClick asks IPTV.SubscribeAction which action applies.
 * A RightMenuDlg confirmation then leads to showEnterPin, and the PIN dialog sends
 * loadSubscribeAction. On success the result goes to the subscribe listener if one is set,
 * otherwise to a ReelMainActivity host, otherwise the app restarts after a delay. Errors show the
 * returned message in a dialog.
 */
package ua.meltevel.androidtvtenettv.card_items;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import tenet.lib.base.Err;
import tenet.lib.base.utils.Listeners;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Subscription;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.activity.ReelMainActivity;
import ua.meltevel.androidtvtenettv.dialogs.PinDialog;
import ua.meltevel.androidtvtenettv.dialogs.RightMenuDlg;

public class SubscriptionCardItem extends SettingItems.BaseSettingsItem implements ICardItem.ICardItemWithInfo {
    /**
     * Optional; when set, it takes priority over the activity-based handling after a successful
     * action.
     */
    private Listeners.OnValueChanged<Subscription> mSubscribeListener;
    private Subscription mSubscription;

    public SubscriptionCardItem(Subscription subscription) {
        setSubscription(subscription);
    }


    public SubscriptionCardItem setSubscription(Subscription subscription) {
        mSubscription = subscription;
        return this;
    }

    @Override
    public CharSequence getName() {
        return mSubscription.name;
    }

    /**
     * Disabled packages always read as buy. Enabled ones are checked in the order gift, included
     * in packet, to end of month, then plain activated, so a gift that is also in a packet shows
     * as gift.
     */
    public static int getSubscribeStateStr(Subscription subscription) {
        if (!subscription.isEnabled())
            return R.string.buy;
        if (subscription.isGift())
            return R.string.gift_subscription;
        else if (subscription.isIncludedInPacket())
            return R.string.subscription_packet_included;
        else if (subscription.isToEndOfMonth())
            return R.string.subscription_to_month_end;
        else
            return R.string.subscription_activated;
    }


    @Override
    public CharSequence getDescription() {
        boolean disabled = !mSubscription.isEnabled();
        // Disabled packages use the buy colour and enabled ones the active colour; only the state
        // line below is tinted.
        int col = App.res().getColor(disabled ? R.color.buy_subscription : R.color.active_subscription);
        ForegroundColorSpan fcs = new ForegroundColorSpan(col);
        // A null price prints as "0"; with price "50" the first line is "50", a space and the
        // hrn_month text, followed by a newline.
        SpannableStringBuilder ssb = new SpannableStringBuilder(mSubscription.price == null ?
                "0" : mSubscription.price).append(' ').append(App.str(R.string.hrn_month)).append('\n');
        // The span starts after the newline, so the colour covers just the state string on the
        // second line.
        int start = ssb.length();
        ssb.append(App.str(getSubscribeStateStr(mSubscription)));
        ssb.setSpan(fcs, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    @Override
    public String getImageUrl() {
        // Only packages not yet enabled show the subscribe icon.
        if (mSubscription.isEnabled())
            return null;
        return ICardItem.Util.createImageUrl(R.drawable.ic_subscribe);
    }

    void showEnterPin(Activity activity, IPTV.SubscribeAction action) {
        // Unsubscribing shows the disable warning; other actions show the PIN warning.
        new PinDialog(activity).setTitle(R.string.package_enable_title).setMessage(action == IPTV.SubscribeAction.UNSUBSCRIBE ?
                R.string.disable_subscribe_message : R.string.packet_pincode_warning).setListener((ok, pin) -> {
            if (ok) {
                IPTV.get().loadSubscribeAction(action, mSubscription, pin, new IPTV.OnAuthCompleted() {
                    @Override
                    public void onAuthCompleted(Err err, String message) {
                        if (!err.isOk()) {
                            new RightMenuDlg(activity).setTitle(R.string.err_title).setMessage(message).addCancelIcon().show();
                        } else {
                            // The listener wins over the activity; with neither, the app restarts
                            // through restartDelayed with 10000.
                            if (mSubscribeListener != null)
                                mSubscribeListener.onValueChanged(mSubscription);
                            else if (activity instanceof ReelMainActivity)
                                ((ReelMainActivity) activity).onSubscribeChanged(mSubscription);
                            else
                                App.restartDelayed(10000);
                        }
                    }
                });
            }
        }).show();
    }

    private void showResubscribeDialog(Activity activity) {
        // Resubscription only shows an explanation; no request is sent from here.
        new RightMenuDlg(activity).setTitle(R.string.package_enable_title).setMessage(R.string.resubscription_message).addCancel().show();
    }

    private void showUnsubscribeDialog(Activity activity) {
        new RightMenuDlg(activity).setTitle(R.string.package_disable_title).setMessage("")
                .addAction(R.string.agree).addAction(R.string.disagree).setOnActionClick((rightMenuDlg, action) -> {
            // Action 0 is agree; disagree closes with no further step.
            if (action == 0)
                showEnterPin(activity, IPTV.SubscribeAction.UNSUBSCRIBE);
        }).show();
    }

    private void showSubscribeDialog(Activity activity) {
        new RightMenuDlg(activity).setTitle(R.string.package_enable_title).setMessage(R.string.package_enable_confirm)
                .addAction(R.string.agree).addAction(R.string.disagree).setOnActionClick((rightMenuDlg, action) -> {
            if (action == 0)
                showEnterPin(activity, IPTV.SubscribeAction.SUBSCRIBE);
        }).show();
    }

    @Override
    public void onClick(Activity activity) {
        IPTV.SubscribeAction action = IPTV.SubscribeAction.forSubscription(mSubscription);
        // When no action applies, the package can't be changed here, so only an informational
        // dialog with its state is shown.
        if (action == null)
            (new RightMenuDlg(activity)).setDrawable(R.drawable.ic_subscribe)
                    .setTitle(getSubscribeStateStr(mSubscription)).setMessage(R.string.cant_unsubscribe).addAction(R.string.cancel).show();
        else {
            switch (action) {

                case UNSUBSCRIBE:
                    showUnsubscribeDialog(activity);
                    break;
                case RESUBSCRIBE:
                    showResubscribeDialog(activity);
                    break;
                case SUBSCRIBE:
                    showSubscribeDialog(activity);
                    break;
            }
        }
    }

    @Override
    public CharSequence getInfo() {
        return mSubscription.description;
    }

    public static String getPrice(Subscription subscription) {
        // Static form usable without a card; for example, price "50" gives "50" followed by the
        // hrn and in_month texts, separated by spaces.
        return (subscription.price == null ? "0" : subscription.price) + " " + App.str(R.string.hrn)+ " " + App.str(R.string.in_month);
    }

    public String getPrice() {
        return getPrice(mSubscription);
    }

    public SubscriptionCardItem setSubscribeListener(Listeners.OnValueChanged<Subscription> subscribeListener) {
        this.mSubscribeListener = subscribeListener;
        return this;
    }
}
