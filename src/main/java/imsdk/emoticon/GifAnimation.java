package imsdk.emoticon;

/**
 * A running emoticon animation in a TextView, as EmoticonSpanner keeps them per view; it is
 * stopped before the view's text is replaced and when scrolling starts.
 */
public interface GifAnimation {
	/**
	 * Takes and returns nothing, so the holder can stop every kind of animation the same way.
	 */
	void stop();
}
