package ua.meltevel.androidtvtenettv.controller;

import android.net.Uri;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * HLS playlist parser handed to the HLS source by ExoPlay's parser factory. ExoPlayer's
 * HlsPlaylistParser is final, so this wraps one made with the same arguments and parses with it.
 */
public class MyHlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {
    private final HlsPlaylistParser mParser;

    public MyHlsPlaylistParser() {
        mParser = new HlsPlaylistParser();
    }

    public MyHlsPlaylistParser(HlsMasterPlaylist masterPlaylist, HlsMediaPlaylist previousMediaPlaylist) {
        mParser = new HlsPlaylistParser(masterPlaylist, previousMediaPlaylist);
    }

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        return mParser.parse(uri, inputStream);
    }
}
