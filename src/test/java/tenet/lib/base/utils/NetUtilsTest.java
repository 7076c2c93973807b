/*
 * Checks NetUtils' query encoding and url parameter rewriting with JUnit assertions. enc gives
 * form-encoded UTF-8 and turns null into an empty value. replaceUrlParam and replaceUriParam
 * change an existing parameter's value in place, or append the parameter when it is absent.
 */
package tenet.lib.base.utils;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;

/**
 * Query values and the parameters the player urls get (sid, shift, start).
 */
public class NetUtilsTest {
    @Test
    public void encodesQueryValuesAsUtf8() {
        // Space becomes '+', while the reserved characters and the non-ASCII letter become percent
        // escapes of their UTF-8 bytes.
        assertEquals("a+b%26c%3Dd%2F%D0%B6", NetUtils.enc("a b&c=d/ж"));
        assertEquals("380501234567", NetUtils.enc("380501234567"));
        // null encodes to the empty string rather than failing.
        assertEquals("", NetUtils.enc(null));
    }

    @Test
    public void replacesOrAddsUrlParameters() {
        String url = "http://rec.example/ch101/index.m3u8?ch=101&shift=5&sid=abc";
        // Only the matched value changes; its position and the other parameters stay as they were.
        assertEquals("http://rec.example/ch101/index.m3u8?ch=101&shift=90&sid=abc",
                NetUtils.replaceUrlParam(url, "shift", "90"));
        assertEquals("http://rec.example/ch101/index.m3u8?ch=101&shift=5&sid=x1",
                NetUtils.replaceUrlParam(url, "sid", "x1"));
        // Absent: appended, after '&' or as the first parameter.
        assertEquals("http://vod.example/a.m3u8?ch=1&sid=x1", NetUtils.replaceUrlParam("http://vod.example/a.m3u8?ch=1", "sid", "x1"));
        assertEquals("http://vod.example/a.m3u8?sid=x1", NetUtils.replaceUrlParam("http://vod.example/a.m3u8", "sid", "x1"));
        // Only the whole name matches, and the value is encoded.
        assertEquals("http://h/p?myshift=1&shift=-5", NetUtils.replaceUrlParam("http://h/p?myshift=1", "shift", "-5"));
        assertEquals("http://h/p?q=a+b", NetUtils.replaceUrlParam("http://h/p?q=x", "q", "a b"));

        // The Uri overload rewrites the same way and returns a Uri.
        Uri uri = Uri.parse("http://vod.example/films/1001.m3u8?start=0&sid=abc");
        assertEquals("http://vod.example/films/1001.m3u8?start=120&sid=abc",
                NetUtils.replaceUriParam(uri, "start", "120").toString());
    }
}
