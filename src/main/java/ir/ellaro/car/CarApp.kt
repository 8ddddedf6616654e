package ir.ellaro.car

import android.app.Application
import androidx.work.Configuration

// WorkManager starts on first use with the default configuration.
class CarApp : Application(), Configuration.Provider {
    override val workManagerConfiguration get() = Configuration.Builder().build()

    /**
     * Built on first access rather than in onCreate, then shared for the process lifetime.
     */
    val repo: Repository by lazy { Repository(this) }

    override fun onCreate() {
        super.onCreate()
        ReminderWorker.schedule(this)
    }
}
