/*
 * A stateless column: the caller supplies the PIN, whether polling is running and the last poll
 * result, and the view only turns them into text. PinAuthenticationQrCode is drawn between the PIN
 * and the status line with no arguments.
 */
package tv.zallador.ui.startUp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The PIN to enter on the tracker's web page, the QR code that leads there, and what the last
 * poll said of the PIN.
 */
@Composable
fun PinAuthenticationContent(pinCode: String, isCheckingPin: Boolean, pinResult: String?) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.padding(16.dp)
    ) {
        Text(
            text = "Link this TV to your account",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground
        )
        Text(
            text = "Scan the QR code or open the link page, and enter this PIN:",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onBackground
        )
        Text(
            text = pinCode,
            style = MaterialTheme.typography.displayMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )

        PinAuthenticationQrCode()

        // The result "expired" always shows the renewal notice, even while checking. Any other
        // result, null included, shows the waiting line only while isCheckingPin is true.
        // Otherwise there is no status line at all.
        val status = when (pinResult) {
            "expired" -> "The PIN has expired. Getting a new one..."
            else -> if (isCheckingPin) "Waiting for the PIN to be linked..." else null
        }
        if (status != null) {
            Text(
                text = status,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onBackground
            )
        }
    }
}
