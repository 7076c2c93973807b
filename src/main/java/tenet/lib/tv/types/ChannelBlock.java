/*
 * Plain holder of a block number, text and string-keyed info map.
 */
package tenet.lib.tv.types;

import java.util.HashMap;

public class ChannelBlock {

	public int block;
	public String text;
	HashMap<String, String> info;
}
