/*
 * Fills leanback's details description area from a FilmCardItem: the name as a bold title and the
 * full description as the body. The font size from preferences is applied to both views each time
 * a holder is attached to a window.
 */
package ua.meltevel.androidtvtenettv.presenters;

import android.graphics.Typeface;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Presenter;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.card_items.FilmCardItem;

public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

	public DetailsDescriptionPresenter() {
	}


	@Override
	public void onViewAttachedToWindow(Presenter.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		ViewHolder dvh = (ViewHolder) holder;
		App.prefs().getFontSize().applyTextViews(dvh.getTitle(), dvh.getBody());
	}

	@Override
	protected void onBindDescription(ViewHolder viewHolder, Object itemData) {
		FilmCardItem film = (FilmCardItem) itemData;

		viewHolder.getTitle().setTypeface(Typeface.DEFAULT_BOLD);

		if (film != null) {
			viewHolder.getTitle().setText(film.getName());
			// Passed as a CharSequence, so any styling in the description is kept.
			CharSequence html = film.getFullDescription();
			viewHolder.getBody().setText(html);
		}
	}
}
