package ir.ellaro.car

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import ir.ellaro.car.stub.StubServer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** One server replacement per test JVM; the app's Api reads its address from "motyar.api". */
object TestServer {
    val server: StubServer by lazy { StubServer().start().also { System.setProperty("motyar.api", it.url) } }
}

/**
 * What the system does around the app in a test: the server is up, and binding the music session
 * service reaches a created DriveMusicService (Robolectric binds nothing by itself). Ordered
 * before the compose rule that starts MainActivity.
 */
class AppRule : ExternalResource() {
    val server get() = TestServer.server
    private var music: ServiceController<DriveMusicService>? = null

    override fun before() {
        TestServer.server
        val app = ApplicationProvider.getApplicationContext<CarApp>()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, DriveMusicService::class.java.name)
        val service = Robolectric.buildService(DriveMusicService::class.java, intent).create().also { music = it }.get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, DriveMusicService::class.java), service.onBind(intent))
    }

    // media3 keeps session ids process-wide, so each test's session ends with it.
    override fun after() { music?.destroy() }
}
