/*
 * Vertical menu listing the TV-type user messages, each shown with its id as title and its name as
 * subtitle. The constructor filters the message enum, drops duplicates by id and sorts by message
 * number. It then hands the list to the base menu together with an initial item.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.types.UserMessage;

import ua.meltevel.androidtvtenettv.R;

public class VertMenuUserMessages extends BaseVertMenu<UserMessage.Msg, View>
{

    public VertMenuUserMessages(Context context)
    {
        super(context);

        // Semi-transparent black behind the list.
        setBackgroundColor(0xcc000000);

        List<UserMessage.Msg> list = new ArrayList<>();
        for(UserMessage.Msg m : UserMessage.Msg.values())
        {
            if( !m.isTvType())
            {
                continue;
            }
            // Skip the empty and the custom message
            if(m.msgNumber == 0 || m.msgNumber == 10000000)
            {
                continue;
            }
            // Keeps the first value met for each id. Later values whose id is already in the list
            // are skipped.
            if(Utils.indexById(m.getId(), list) >= 0)
            {
                continue;
            }

            list.add(m);
        }
        // Sorts ascending by msgNumber, so lower numbers come first whatever the enum declaration
        // order.
        Collections.sort(list, new Comparator<UserMessage.Msg>()
        {
            @Override public int compare(UserMessage.Msg m1, UserMessage.Msg m2)
            {
                return Integer.compare(m1.msgNumber, m2.msgNumber);
            }
        });
        // The sixth item (index 5) is passed as the initial item when more than five remain,
        // otherwise null is passed.
        setItems(list, list.size() > 5 ? list.get(5) : null);
    }

    @Override
    protected View createHeader()
    {
        // No header is shown above the items.
        return null;
    }


    @Override
    public MenuViewHolder createViewHolder(ViewGroup parent, int viewType)
    {
        MenuViewHolder vh = new MenuViewHolder(parent, R.layout.vert_menu_user_message);
        return vh;
    }

    @Override
    protected void onMenuItemClick(Interfaces.IdNamed item)
    {
    }

    @Override
    public void onBindMenuItem(UserMessage.Msg item, MenuViewHolder vh, MenuView menuView)
    {
        // The id goes in the larger title line and the readable name below it.
        vh.title.setText(item.getId());
        vh.subtitle.setText(item.getName());
    }
}
