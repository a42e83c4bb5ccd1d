package tv.zallador

import android.app.Application
import androidx.work.Configuration

/**
 * Gives WorkManager its configuration on demand, so WorkManager.getInstance works without the
 * start-up provider.
 */
class ZalladorApplication : Application(), Configuration.Provider {
    /**
     * Built anew on every call, with WorkManager's default settings.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
