package ir.ellaro.car

import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import ir.ellaro.car.stub.StubServer
import ir.ellaro.car.stub.music
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** One server replacement per test JVM; the app's Api reads its address from "motyar.api". */
object TestServer {
    // The music files come over https with the stub's own certificate, which this JVM then trusts.
    val server: StubServer by lazy { StubServer().start().also { System.setProperty("motyar.api", it.url); it.music.trust() } }
}

/**
 * What the system does around the app in a test: the server is up, and binding the music session
 * service reaches a created DriveMusicService (Robolectric binds nothing by itself). Ordered
 * before the compose rule that starts MainActivity.
 */
class AppRule : ExternalResource() {
    /**
     * Always the same instance, so whatever state the server keeps carries over from one test to
     * the next in the same JVM.
     */
    val server get() = TestServer.server
    private var music: ServiceController<DriveMusicService>? = null

    override fun before() {
        // Set again each time: a test class with a server of its own (ApiTest) clears the property when done.
        System.setProperty("motyar.api", TestServer.server.url)
        val app = ApplicationProvider.getApplicationContext<CarApp>()
        // Each test has a new app, but AndroidViewModelFactory keeps the first one in a static, so
        // CarViewModel would get an earlier test's repo; a real process starts with none.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, DriveMusicService::class.java.name)
        // create() runs only onCreate; the controller is kept so that after() destroys this same
        // service.
        val service = Robolectric.buildService(DriveMusicService::class.java, intent).create().also { music = it }.get()
        // From here on, a bindService with an intent equal to this one is answered with the binder
        // that the service's own onBind returned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, DriveMusicService::class.java), service.onBind(intent))
    }

    // media3 keeps session ids process-wide, so each test's session ends with it.
    override fun after() { music?.destroy() }
}
