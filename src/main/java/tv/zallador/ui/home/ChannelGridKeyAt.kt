/*
 * Turns a grid index into the key of the channel at that index.
 */
package tv.zallador.ui.home

import tv.zallador.lib.LiveChannel

private class ChannelGridKeyAt(
    private val key: (Any) -> Any,
    private val items: List<LiveChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
