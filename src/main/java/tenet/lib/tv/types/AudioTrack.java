package tenet.lib.tv.types;

import tenet.lib.base.Interfaces;

/**
 * A film soundtrack language for the search filter: track code and language name.
 */
public class AudioTrack implements Interfaces.IdNamed {
	private String id;
	private String name;

	public AudioTrack(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
}
