/*
 * Shows an error message above a Retry button. The remembered FocusRequester ties the one-time
 * focus request to that button. The button's label comes from
 * ComposableSingletons.retryButtonLabel.
 */
package tv.zallador.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import tv.zallador.ui.home.ComposableSingletons

/**
 * The error text above a Retry button, which takes focus so the remote's Enter presses it.
 */
@Composable
fun ErrorContent(message: String, onRetry: () -> Unit) {
    val focusRequester = remember { FocusRequester() }

    // The effect runs after the first composition, when the button's modifier has attached the
    // requester. Because it is keyed on Unit, recomposing does not take focus again.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier.padding(16.dp)
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
        Button(
            onClick = onRetry,
            modifier = Modifier.focusRequester(focusRequester),
            content = ComposableSingletons.retryButtonLabel
        )
    }
}
