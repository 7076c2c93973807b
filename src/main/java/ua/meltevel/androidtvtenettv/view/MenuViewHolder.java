/*
 * Binds one menu row: it inflates the given layout and looks up the optional title, subtitle,
 * image and text-container views, any of which is null if the layout lacks it. setTvItem fills the
 * name, loads the item's image through Glide and fills the description when the item has one. Each
 * setter checks for null views, so one holder class serves layouts with different parts.
 */
package ua.meltevel.androidtvtenettv.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.GlideSignature;
import ua.meltevel.androidtvtenettv.R;

public class MenuViewHolder extends RecyclerView.ViewHolder {
    public final TextView title, subtitle;
    public final ImageView image;
    public final ViewGroup textsContainer;

    public MenuViewHolder(ViewGroup parent, int layout) {
        super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        title = itemView.findViewById(R.id.mTitle);
        subtitle = itemView.findViewById(R.id.mSubtitle);
        image = itemView.findViewById(R.id.mImage);
        textsContainer = itemView.findViewById(R.id.mTextsContainer);
        App.prefs().getFontSize().applyTextViews(title, subtitle);
    }

    /**
     * Sets both focus modes together, so the row behaves the same with keys and with touch.
     */
    public void setFocusable(boolean focusale) {
        itemView.setFocusable(focusale);
        itemView.setFocusableInTouchMode(focusale);
    }

    /**
     * Takes dp, converts it to pixels, and applies it on all four sides; does nothing if there is
     * no image.
     */
    public void setImagePadDp(int pad) {
        if (image == null) return;
        int padd = Utils.dpToPx(pad);
        image.setPadding(padd, padd, padd, padd);
    }

    public void setTvItem(Interfaces.IdNamed nn) {
        if (title != null) title.setText(nn.getName());
        if (image != null) {
            String url = IPTV.getItemImageUrl(nn);
            // Cancels any earlier load and clears the drawable first, so a recycled row never
            // shows the previous item's picture while loading or when the new item has no URL.
            Glide.with(image).clear(image);
            image.setImageDrawable(null);
            if (!TextUtils.isEmpty(url)) {
                Glide.with(image).load(url).signature(new GlideSignature()).into(image);
            }
        }
        // Only items that carry a description update the subtitle; for other items a recycled row
        // keeps its old subtitle text.
        if (subtitle != null && nn instanceof Interfaces.Descripted)
            subtitle.setText(((Interfaces.Descripted)nn).getDescription());
    }
    public <T extends View> T  findViewById(int id) {
        return itemView.findViewById(id);
    }

}
