/*
 * Shows a fixed QR code drawable, 200 dp square and centered in a padded column, with a localized
 * content description; it takes no parameters and holds no state.
 */
package tv.zallador.ui.startUp

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import tv.zallador.R

@Composable
fun PinAuthenticationQrCode() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.padding(16.dp)
    ) {
        Image(
            painter = painterResource(id = R.drawable.qrcode_tvlink),
            contentDescription = stringResource(id = R.string.qr_code_description),
            modifier = Modifier.size(200.dp),
            contentScale = ContentScale.Fit
        )
    }
}
