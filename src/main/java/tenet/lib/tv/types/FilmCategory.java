/*
 * Film categories. Fixed ids mark the special lists, and a category's id decides whether it is the
 * favourites list, the serial list, or sortable. Two factories build categories around a single
 * film or around a film's episodes.
 */
package tenet.lib.tv.types;

import java.util.List;

import tenet.lib.tv.IPTV;

public class FilmCategory extends BaseCategory<Film, FilmCategory> {
	public static final String CAT_ID_MEGOGO   = "475",
							CAT_ID_MY_FILMS   = "f",
							CAT_ID_NEW_FILMS  = "n",
							CAT_ID_TV_SHOWS = "555",
							CAT_ID_ALL_FILMS  = "a",
							CAT_ID_FAV        = "u",
							CAT_ID_SERIAL = "serial";

	public static FilmCategory getCategory(String id) {
		return IPTV.getData().getFilmCategoryById(id);
	}

	@Override
	public boolean isFavourite() {
		return CAT_ID_FAV.equals(getId());
	}

	public boolean isSerial() {
		return CAT_ID_SERIAL.equals(getId());
	}

	public static FilmCategory fromFilm(Film film) {
		// Makes a category holding only this film, under the film's own id and name.
		return new FilmCategory().setIdAndName(film.id, film.name).addItems(new Film[]{film});
	}

	public static FilmCategory createSerialCategory(Film film, List<Film> episodes) {
		FilmCategory cat = new FilmCategory().setIdAndName(film.id, film.name);
		// The episodes list is stored by reference, so later changes to it show up in the
		// category.
		cat.items = episodes;

		return cat;
	}

	public boolean isSortable(){
		if(CAT_ID_ALL_FILMS.equals(getId())) return true;
		// Sortable when every character of the id is a digit: "475" is sortable and "n" is not. An
		// empty id also passes.
		for(int i=0; i<id.length(); i++){
			if(!Character.isDigit(id.charAt(i))) return false;
		}
		return true;
	}
}
