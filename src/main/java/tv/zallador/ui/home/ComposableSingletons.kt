/*
 * Holds composable lambdas, created once as object properties, that each render the localized
 * retry string inside a row scope.
 */
package tv.zallador.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import tv.zallador.R

object ComposableSingletons {
    /** Lambda singletons for stateless composables used across composition. */
    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }
    /**
     * Same content as retryButtonLabel, but held as a separate lambda instance.
     */
    internal val secondRetryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }
}
