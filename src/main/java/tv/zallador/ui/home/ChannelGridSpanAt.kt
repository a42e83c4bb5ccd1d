/*
 * Adapts a per-channel span function to the index-based form a lazy grid uses, looking up the
 * channel at each index and forwarding the scope unchanged.
 */
package tv.zallador.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import tv.zallador.lib.LiveChannel

private class ChannelGridSpanAt(
    private val span: (LazyGridItemSpanScope, LiveChannel) -> GridItemSpan,
    private val items: List<LiveChannel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
