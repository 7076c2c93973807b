/*
 * Lists subscriptions the user can order to unlock content, in a right-side menu, and shows the
 * focused item's description as the dialog message. A for* method sets the title and either fills
 * the list at once from local data or stores a radius. show() then loads the full subscription
 * list and keeps only the entries with that radius. Clicking an item hands it, with the subscribe
 * listener, to a subscription card's click handling and closes the dialog.
 */
package ua.meltevel.androidtvtenettv.dialogs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Listeners;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Channel;
import tenet.lib.tv.types.Cinema;
import tenet.lib.tv.types.Subscription;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.SubscriptionCardItem;
import ua.meltevel.androidtvtenettv.reelview.ReelSubscribeView;
import ua.meltevel.androidtvtenettv.view.BaseVertMenu;
import ua.meltevel.androidtvtenettv.view.MenuView;
import ua.meltevel.androidtvtenettv.view.MenuViewHolder;

public class SubscriptionsDialog extends BaseFullView<SubscriptionsDialog> {
    private BaseVertMenu<Subscription, View> mMenu;
    private String                  mLoadRadius;
    private List<Subscription>      mList;
    private Listeners.OnValueChanged<Subscription> mSubscribeListener;

    public SubscriptionsDialog(Context context) {
        super(context);
        mMenu   = createSubscriptionsMenu();
        mMenu.setBackgroundColor(0);
        // The menu takes a third of the width on the right, with 20 dp left padding; the
        // container's other paddings are kept as they are.
        setRightViewCentered(mMenu);
        setRightViewPercent(0.33f);
        LinearLayout container = getRightViewContainer();
        container.setPadding(Utils.dpToPx(20), container.getPaddingTop(), container.getPaddingRight(), container.getPaddingBottom());
    }

    /**
     * mList must stay the same list the menu shows, since the selection listener indexes it by the
     * menu position.
     */
    public SubscriptionsDialog setList(List<Subscription> list) {
        mList = list;
        mMenu.getMenu().setItems(list, null);
        return this;
    }

    @Override
    public SubscriptionsDialog show() {
        super.show();

        // Loading happens only when a radius was set by forFilms, forCinema, forRadius or an empty
        // forTimeshift. forChannel and a non-empty forTimeshift skip it and keep their preset
        // list.
        if(!TextUtils.isEmpty(mLoadRadius)) {
            setMessage(App.str(R.string.loading));
            IPTV.get().loadSubscribeList(this::onSubscribesLoaded);
        }

        return this;
    }

    private void onSubscribesLoaded(List<Subscription> subscriptions) {
        // A null result leaves the current list and the loading message as they are.
        if(subscriptions == null)
            return;
        List<Subscription> filter = new ArrayList<>();
        for (Subscription sub : subscriptions) {
            // Keeps subscriptions whose radius exactly equals mLoadRadius. For example, with
            // "video", only the entries whose radius is "video" stay.
            if(mLoadRadius != null && mLoadRadius.equals(sub.radius))
                filter.add(sub);
        }
        setList(filter);
    }



    BaseVertMenu<Subscription, View> createSubscriptionsMenu() {
        BaseVertMenu<Subscription, View> menu = new BaseVertMenu<Subscription, View>(getContext()) {
            @Override
            protected void onMenuItemClick(Interfaces.IdNamed idNamed) {
                onSubscriptionClick((Subscription) idNamed);
            }

            @NonNull
            @Override
            public MenuViewHolder createViewHolder(@NonNull ViewGroup viewGroup, int i) {
                return new ReelSubscribeView.SubscribeHolder(viewGroup, R.layout.vert_menu_subscribe);
            }

            @Override
            public void onBindMenuItem(Subscription o, MenuViewHolder holder, MenuView menuView) {
                super.onBindMenuItem(o, holder, menuView);
                ReelSubscribeView.SubscribeHolder sholder = (ReelSubscribeView.SubscribeHolder) holder;
                Glide.with(sholder.image).load(IPTV.getItemImageUrl(o)).into(sholder.image);
                sholder.setItem(o);
            }

            @Override
            protected View createHeader() {
                return null;
            }
        };
        menu.getMenu().setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(@NonNull RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                // A negative position, sent when nothing is selected, is ignored before mList is
                // indexed.
                if(position < 0)
                    return;

                onItemSelected(mList.get(position), (ReelSubscribeView.SubscribeHolder)child);
            }
        });

        return menu;
    }

    private void onSubscriptionClick(Subscription item) {
        // The card item handles the click in the dialog's activity and passes the subscribe
        // listener on, so the outcome reaches whoever set it; the dialog is dismissed right after.
        new SubscriptionCardItem(item).setSubscribeListener(mSubscribeListener).onClick(getActivity());
        dismiss();
    }

    private void onItemSelected(Subscription item, ReelSubscribeView.SubscribeHolder holder) {
        setMessage(item.description);
    }

    public SubscriptionsDialog forFilms() {
        setRadius("video");
        setTitle(R.string.locked_films_title);
        return this;
    }

    public SubscriptionsDialog forCinema(Cinema cinema) {
        setRadius(cinema.getSubscription());
        setTitle(R.string.locked_cinema_title);
        return this;
    }

    public SubscriptionsDialog forRadius(String radius, int res_title) {
        setRadius(radius);
        setTitle(res_title);
        return this;
    }


    private void setRadius(String radius) {
        mLoadRadius = radius;
    }

    public SubscriptionsDialog forChannel(Channel channel) {
        List<Subscription> list = IPTV.getData().getChannelSubscriptions(channel);
        setTitle(R.string.locked_channel_title);
        setList(list);
        return this;
    }

    /**
     * Uses the locally known time-shift subscriptions. When there are none, only the radius is
     * stored, so show() loads the list from the server instead.
     */
    public SubscriptionsDialog forTimeshift() {
        List<Subscription> list = IPTV.getData().getTimeShiftSubscriptions();

        setTitle(IPTV.str("timemachine"));
        setMessage(IPTV.str("Для дальнейшего использования услуги \"Машина времени\" закажите подписку."));

        if(list.isEmpty()) {
            mLoadRadius = "timeshifting";
        } else {
            setList(list);
        }

        return this;
    }

    public SubscriptionsDialog setSubscribeListener(Listeners.OnValueChanged<Subscription> changed) {

        mSubscribeListener = changed;
        return this;
    }
}
