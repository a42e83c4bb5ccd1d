/*
 * isFocused mirrors the card's focus through onFocusChanged and picks the fill colours. isSelected
 * sets the border, the weight of the title and whether focus is requested. The only output is
 * onSelect, which the Card's onClick fires.
 */
package tv.zallador.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import tv.zallador.lib.LiveChannel

/**
 * One channel tile. The focused tile is filled with the primary colour, the selected one is
 * outlined; the selected tile takes focus when it first appears. A click, or Enter on the focused
 * tile, calls onSelect.
 */
@Composable
fun ChannelGridItem(channel: LiveChannel, isSelected: Boolean, onSelect: () -> Unit) {
    // isFocused starts false and changes only through the onFocusChanged callback below.
    var isFocused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    // The effect enters composition when the tile is first drawn as selected, or when isSelected
    // later turns true. Keyed on Unit, it requests focus once each time it enters.
    if (isSelected) {
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }

    Card(
        onClick = onSelect,
        modifier = Modifier
            .padding(6.dp)
            .height(88.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { isFocused = it.isFocused },
        colors = CardDefaults.cardColors(
            containerColor = if (isFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (isFocused) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
        ),
        border = if (isSelected) BorderStroke(3.dp, MaterialTheme.colorScheme.tertiary) else null
    ) {
        Box(modifier = Modifier.fillMaxSize().padding(8.dp), contentAlignment = Alignment.Center) {
            Text(
                text = channel.title,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center
            )
        }
    }
}
