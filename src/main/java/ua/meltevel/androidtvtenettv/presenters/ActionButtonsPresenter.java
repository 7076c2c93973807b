/*
 * Binds leanback Action objects to one-line buttons, using leanback's own action layout but with
 * the app's menu background and font size. Each holder stores its parent's layout direction when
 * it is created, and binding sets the padding and the icon side from it. Unbinding clears the
 * icon, padding and action, so a recycled holder carries nothing over.
 */
package ua.meltevel.androidtvtenettv.presenters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.Presenter;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class ActionButtonsPresenter extends Presenter {

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lb_action_1_line, viewGroup, false);
		// The layout direction is read once here, so a holder keeps the direction its parent had
		// when the holder was made, even if the parent later changes.
		ActionViewHolder vh = new ActionViewHolder(view, viewGroup.getLayoutDirection());
		vh.mButton.setBackgroundResource(R.drawable.horz_menu_item_back);
		App.prefs().getFontSize().applyTextView(vh.mButton);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, Object item) {
		Action action = (Action) item;
		ActionViewHolder vh = (ActionViewHolder) viewHolder;

		vh.mAction = action;

		Drawable icon = action.getIcon();

		// Actions with an icon get separate start and end paddings; those without an icon get one
		// horizontal padding on both sides.
		if (null != icon) {
			int startPadding = vh.view.getResources().getDimensionPixelSize(R.dimen.lb_action_with_icon_padding_start);
			int endPadding = vh.view.getResources().getDimensionPixelSize(R.dimen.lb_action_with_icon_padding_end);
			vh.view.setPaddingRelative(startPadding, 0, endPadding, 0);
		} else {
			int padding = vh.view.getResources().getDimensionPixelSize(R.dimen.lb_action_padding_horizontal);
			vh.view.setPaddingRelative(padding, 0, padding, 0);
		}

		// setCompoundDrawablesWithIntrinsicBounds takes absolute sides, so in RTL the icon goes on
		// the right to stay at the start of the text.
		if (vh.mLayoutDirection == View.LAYOUT_DIRECTION_RTL) {
			vh.mButton.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
		} else {
			vh.mButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}

		// Only the first label is shown; the layout has one line.
		vh.mButton.setText(action.getLabel1());

	}

	@Override
	public void onUnbindViewHolder(ViewHolder viewHolder) {
		ActionViewHolder vh = (ActionViewHolder) viewHolder;
		vh.mButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		vh.view.setPadding(0, 0, 0, 0);
		vh.mAction = null;
	}

	static class ActionViewHolder extends ViewHolder {
		Action mAction;
		Button mButton;
		int mLayoutDirection;

		public ActionViewHolder(View view, int layoutDirection) {
			super(view);
			mButton = view.findViewById(R.id.lb_action_button);
			mLayoutDirection = layoutDirection;
		}

	}

}
