/*
 * Vertical menu listing the films of one category as a series, topped by a header with a poster
 * and the category name. setSerial fills the items, poster and name together. On attach, the
 * poster animates in; when it finishes, the name appears and runs its own animation. Item clicks
 * do nothing in this class.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import tenet.lib.base.Anim;
import tenet.lib.base.Interfaces;
import tenet.lib.base.utils.Utils;
import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.Film;
import tenet.lib.tv.types.FilmCategory;

public class FilmSeriesView extends BaseVertMenu<Film, View>
{
    ImageView   mImageView;
    private TextView    mTextView;

    public FilmSeriesView(Context context) {
        super(context);
    }

    @Override
    protected View createHeader() {
        LinearLayout line = new LinearLayout(getContext());
        line.setBackgroundColor(0xFF202225);
        line.setOrientation(LinearLayout.HORIZONTAL);
        ImageView iv = new ImageView(getContext());
        line.addView(iv);
        // A new view has layout params only after addView, which is why the image is added before
        // it is sized.
        iv.getLayoutParams().height = Utils.dpToPx(100);
        iv.getLayoutParams().width = Utils.dpToPx(70);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView = iv;

        mTextView = new TextView(getContext());
        mTextView.setGravity(Gravity.CENTER_VERTICAL);
        int px8 = Utils.dpToPx(8);
        mTextView.setPadding(px8, 0, px8, 0);
        mTextView.setTextColor(-1);
        mTextView.setTextSize(18);
        mTextView.setMaxLines(2);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        line.addView(mTextView);
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
        // Zero width with weight 1 lets the title take all the width the 70dp poster leaves.
        p.width = 0;
        p.weight = 1;
        p.height = LinearLayout.LayoutParams.MATCH_PARENT;
        // The title stays hidden until the poster animation ends, and onAttachedToWindow then
        // reveals it.
        mTextView.setVisibility(INVISIBLE);
        return line;
    }

    @Override
    protected void onAttachedToWindow() {
         // The poster animates for 300 ms at a linear rate; its end handler shows the title and
         // starts the title's own 200 ms animation.
         new Anim.AnimList(Anim.CREATOR.transHorzRel(3, 0)) {
             @Override
             public void onAnimationEnd(Animation animation) {
                 super.onAnimationEnd(animation);
                 mTextView.setVisibility(VISIBLE);
                 mTextView.startAnimation(
                         Anim.CREATOR.duration(200).transHorzRel(1, 0)
                 );
             }
        }.duration(300).linear().start(mImageView);
        super.onAttachedToWindow();
    }

    public FilmSeriesView setSerial(FilmCategory category, Film selected) {
        setItems(category.items, selected);
        String url = IPTV.getItemImageUrl(selected);
        // The poster is loaded only when IPTV returns a URL for the selected item; otherwise the
        // image view keeps whatever it showed before.
        if(url != null) {
            Glide.with(mImageView).load(url).into(mImageView);
        }
        mTextView.setText(category.name);
        return this;
    }

    @Override
    protected void onMenuItemClick(Interfaces.IdNamed item) {
    }
}
