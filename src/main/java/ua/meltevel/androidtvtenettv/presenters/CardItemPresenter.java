/*
 * Presents ICardItem values as fixed-size CardItemView cards, with the height adjusted by the
 * font-size preference.
 */
package ua.meltevel.androidtvtenettv.presenters;

import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import tenet.lib.base.utils.Utils;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.Const;
import ua.meltevel.androidtvtenettv.R;
import ua.meltevel.androidtvtenettv.card_items.ICardItem;
import ua.meltevel.androidtvtenettv.view.CardItemView;

public class CardItemPresenter extends Presenter implements Const {

	private int mLayoutId, mWidth, mHeight;

	public CardItemPresenter() {
		// Width is in pixels and height in dp: the no-argument form gives cards 170dp wide with a
		// 160dp base height.
		this(Utils.dpToPx(170), 160);
	}

	public CardItemPresenter(int width, int height) {
		this(R.layout.general_card_item, width, height);
	}

	public CardItemPresenter(int layoutId, int width, int height) {
		mLayoutId = layoutId;
		mWidth = width;
		// A negative height is kept as it is; any other value is converted from dp and then
		// adjusted for this layout by the font-size setting.
		if(height < 0) mHeight = height;
		else mHeight = App.prefs().getFontSize().getCardViewHeight(mLayoutId, Utils.dpToPx(height));
	}

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent) {
		CardItemView cardView = new CardItemView(App.get(), mLayoutId, mWidth, mHeight);
		return new ViewHolder(cardView);
	}

	@Override public void onBindViewHolder(ViewHolder viewHolder, Object item) {
		ICardItem filmCard = (ICardItem) item;
		CardItemView cardView = (CardItemView) viewHolder.view;
		cardView.setItem(filmCard);

		ViewGroup.LayoutParams lp = viewHolder.view.getLayoutParams();
		// Layout params are re-applied only when the view already has them, so every bound card
		// gets the presenter's width and height.
		if(lp != null) {
			lp.width = mWidth;
			lp.height = mHeight;
			viewHolder.view.setLayoutParams(lp);
		}
	}

	@Override public void onUnbindViewHolder(ViewHolder viewHolder) {

	}

}
