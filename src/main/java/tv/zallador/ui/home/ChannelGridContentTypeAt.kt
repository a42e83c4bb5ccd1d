/*
 * Maps a grid index to the content type of the channel at that index.
 */
package tv.zallador.ui.home

import tv.zallador.lib.LiveChannel

internal class ChannelGridContentTypeAt(
    private val contentType: (LiveChannel) -> Any?,
    private val items: List<LiveChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
