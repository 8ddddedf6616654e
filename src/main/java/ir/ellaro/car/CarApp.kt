package ir.ellaro.car

import android.app.Application

class CarApp : Application() {
    /**
     * Built on first access rather than in onCreate, then shared for the process lifetime.
     */
    val repo: Repository by lazy { Repository(this) }

    override fun onCreate() {
        super.onCreate()
        ReminderWorker.schedule(this)
    }
}
