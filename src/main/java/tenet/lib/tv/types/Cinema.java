/*
 * An id-named cinema carrying a subscription string and a parental-control flag. Its description
 * comes from the cinema broadcast that IPTV data holds for it, shown only when that broadcast is a
 * film. CinemaMenuItem is a separate id-named entry with a title, address, icon and cinema id.
 */
package tenet.lib.tv.types;

import tenet.lib.base.Interfaces;
import tenet.lib.base.types.BaseIdNamed;
import tenet.lib.tv.IPTV;

public class Cinema extends BaseIdNamed<Cinema> implements IPTVInterfaces.IParentalControl, Interfaces.Descripted {

	/**
	 * Starts empty rather than null.
	 */
	private String subscription = "";
	public boolean parentalControl = false;

	public Cinema setSubscription(String subscription) {
		this.subscription = subscription;
		return this;
	}

	public String getSubscription() {
		return subscription;
	}

	@Override
	public String getServiceId() {
		return "3";
	}

	@Override
	public boolean isParentalControl() {
		return parentalControl;
	}

	@Override
	public void setParentalControl(boolean parentalControl) {
		this.parentalControl = parentalControl;
	}

	@Override
	public CharSequence getDescription() {
		// Returns null when no IPTV data is loaded, and also when the current broadcast is not a
		// film.
		if (IPTV.getData() == null) return null;
		CinemaBroadcast cb = IPTV.getData().getCinemaBroadcast(this);
		return cb.isFilm() ? cb.getName() : null;
	}
	
	public static class CinemaMenuItem implements Interfaces.IdNamed {
		public String title;
		public String ip = "";
		public String id = "";
		public String icon;
		public String cinema_id;


		@Override
		public CharSequence getName() {
			return title;
		}

		@Override
		public String getId() {
			return id;
		}
	}
}
