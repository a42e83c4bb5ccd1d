/*
 * Shows an optional username and expiration text beside a sign-out button in one row on an
 * invisible card. The button keeps its own focus flag in remembered state and uses it to switch
 * its text color, border and label weight between a primary style and a muted style. Pressing the
 * button only calls the caller's onSignOut.
 */
package tv.zallador.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import tv.zallador.R

/**
 * A null or empty username or expiration is left out, but the button is always shown.
 */
@Composable
fun UserAccountCard(
    username: String?,
    expiration: String?,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Zero container alpha and zero elevation make the card itself invisible, so only its content
    // shows.
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0f)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // spacedBy adds 10dp only between children that are present, so omitted texts leave no
        // extra gap.
        Row(
            modifier = Modifier.padding(0.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Username
            if (!username.isNullOrEmpty()) {
                Text(
                    text = username,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Expiry Date
            if (!expiration.isNullOrEmpty()) {
                // The expiration uses a more muted color and a smaller style than the username.
                Text(
                    text = expiration,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // onFocusChanged writes this flag, and the change recomposes the button with its
            // focused styling.
            var isFocused by remember { mutableStateOf(false) }

            // Sign Out Button
            OutlinedButton(
                onClick = onSignOut,
                modifier = Modifier
                    .onFocusChanged { isFocused = it.isFocused },
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.Transparent,
                    contentColor = if (isFocused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                ),
                border = if (isFocused) {
                    BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
                } else {
                    // Both borders are 1dp wide, so the button keeps its size when focus changes.
                    BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
                }
            ) {
                // The label is bold only while the button is focused.
                Text(
                    text = stringResource(R.string.sign_out),
                    fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
