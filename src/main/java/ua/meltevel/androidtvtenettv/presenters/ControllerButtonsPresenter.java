/*
 * Leanback control-button presenter selector that keeps the default behaviour, except that
 * secondary controls are given the primary presenter.
 */
package ua.meltevel.androidtvtenettv.presenters;

import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.Presenter;

public class ControllerButtonsPresenter extends ControlButtonPresenterSelector {
	public ControllerButtonsPresenter() {
	}

	@Override
	public Presenter getPrimaryPresenter() {
		return super.getPrimaryPresenter();
	}

	@Override
	public Presenter getPresenter(Object item) {
		return super.getPresenter(item);
	}

	@Override
	public Presenter[] getPresenters() {
		return super.getPresenters();
	}

	@Override
	public Presenter getSecondaryPresenter() {
		return super.getPrimaryPresenter();
	}
}
