/*
 * Draws one grid cell: looks up the channel by index, works out whether it is selected, and hands
 * ChannelGridItem a remembered select action.
 */
package tv.zallador.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.zallador.lib.LiveChannel

internal class ChannelGridItemContent(private val items: List<LiveChannel>, private val channels: List<LiveChannel>, private val selectedChannelIndex: Int?, private val onChannelSelected: (LiveChannel) -> Unit) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]
            // Position is searched in channels, not items; indexOf gives the first equal entry, or
            // -1 if the channel is absent.
            val isSelected = selectedChannelIndex != null && channels.indexOf(channel) == selectedChannelIndex
            // Reused across recompositions until the callback or the channel changes.
            val onSelect = remember(onChannelSelected, channel) {
                ChannelSelectAction(onChannelSelected, channel)
            }
            ChannelGridItem(
                channel = channel,
                isSelected = isSelected,
                onSelect = onSelect,
            )
    }
}
