/*
 * Category of cinemas that is never reported as a favourite.
 */
package tenet.lib.tv.types;

public class CinemaCategory extends BaseCategory<Cinema, CinemaCategory> {
	@Override
	public boolean isFavourite() {
		return false;
	}
}
