/*
 * Binds one channel to the selection callback as a no-argument action to invoke later.
 */
package tv.zallador.ui.home

import tv.zallador.lib.LiveChannel

internal class ChannelSelectAction(
    private val onChannelSelected: (LiveChannel) -> Unit,
    private val channel: LiveChannel,
) : () -> Unit {
    override fun invoke() = onChannelSelected(channel)
}
