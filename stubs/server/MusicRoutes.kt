// Stand-in for the app's server, for runs and tests on this machine: the music endpoints. The
// catalog is a few short tones the stub makes itself (WAV). The app plays and downloads audio only
// over https, so the files are served by a second, https port with a certificate made at start
// (the JDK's keytool); trustMusicCertificate() lets this JVM trust it.
package ir.ellaro.car.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/** One track. size and sha256 are what the catalog published; [audio] is what the https port serves now. */
class MusicTrack(val id: String, val title: String, val artist: String, val folder: String, val offline: Boolean, @Volatile var audio: ByteArray) {
    val size = audio.size.toLong()
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(audio).joinToString("") { "%02x".format(it) }
    fun json(): JSONObject = JSONObject().put("id", id).put("title", title).put("artist", artist).put("folder", folder).put("size", size).put("offline", offline)
}

class MusicStore {
    val folders = linkedMapOf("road" to "جاده", "city" to "شهر")
    val tracks = LinkedHashMap<String, MusicTrack>()
    /** Every play-link request, as the track id, with "?download" for a download link. */
    val requests = CopyOnWriteArrayList<String>()
    /** Test hook: a slow link. While set, each audio response holds after this many bytes until it is cleared. */
    @Volatile var stallAfter: Int? = null
    private val password = UUID.randomUUID().toString()
    private val dir: File = Files.createTempDirectory("motyar-stub-tls").toFile().apply { deleteOnExit() }
    /** PKCS12 file holding only the stub's certificate. */
    val trustStore = File(dir, "trust.p12")
    private val https: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    init {
        // A fresh key each start: keytool is in every JDK, so nothing is kept on disk between runs.
        val keys = File(dir, "stub.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val proc = ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", keys.path,
            "-storepass", password, "-keypass", password).redirectErrorStream(true).start()
        val out = proc.inputStream.readBytes().toString(Charsets.UTF_8)
        check(proc.waitFor() == 0 && keys.isFile) { "keytool failed: $out" }
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, password.toCharArray()) } }
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("motyar-stub", store.getCertificate("stub")) }
            .let { trust -> trustStore.outputStream().use { trust.store(it, password.toCharArray()) } }
        keys.deleteOnExit(); trustStore.deleteOnExit()
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }.keyManagers, null, null)
        }
        https.httpsConfigurator = HttpsConfigurator(ssl)
        https.createContext("/music/") { serve(it) }
        https.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-music-https").apply { isDaemon = true } }
        https.start()
        // Ids are fixed per title, so a person's downloads stay valid across stub restarts.
        listOf<Array<Any>>(
            arrayOf("طلوع جاده", "گروه مسیر", "road", true, 440.0),
            arrayOf("باد کویر", "نوای دشت", "road", false, 523.25),
            arrayOf("شب شهر", "گروه مسیر", "city", true, 392.0),
            arrayOf("ترافیک آرام", "سه‌تار تنها", "city", false, 330.0),
        ).forEach { (title, artist, folder, offline, hz) -> add(title as String, artist as String, folder as String, offline as Boolean, tone(hz as Double, 3)) }
    }

    /** Publishes a track (size and hash taken from [audio]) and gives its id. */
    fun add(title: String, artist: String, folder: String, offline: Boolean, audio: ByteArray): String {
        val id = UUID.nameUUIDFromBytes("motyar-track:$title".toByteArray()).toString()
        synchronized(tracks) { tracks[id] = MusicTrack(id, title, artist, folder, offline, audio) }
        return id
    }

    fun url(id: String) = "https://127.0.0.1:${https.address.port}/music/$id.wav"

    fun catalog(): JSONObject = synchronized(tracks) {
        JSONObject().put("folders", JSONArray(folders.map { (id, title) -> JSONObject().put("id", id).put("title", title) }))
            .put("tracks", JSONArray(tracks.values.map { it.json() }))
    }

    /** The file, whole or from a byte range ("bytes=a-" or "bytes=a-b"), which the player asks for when it seeks. */
    private fun serve(ex: HttpExchange) {
        try {
            val track = synchronized(tracks) { tracks[ex.requestURI.path.removePrefix("/music/").removeSuffix(".wav")] }
            if (track == null || ex.requestMethod !in listOf("GET", "HEAD")) { ex.sendResponseHeaders(404, -1); return }
            val audio = track.audio
            val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
            val from = range?.groupValues?.get(1)?.toLong() ?: 0L
            val to = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(audio.size - 1L) ?: (audio.size - 1L)
            ex.responseHeaders.set("Content-Type", "audio/wav")
            ex.responseHeaders.set("Accept-Ranges", "bytes")
            if (from > to) { ex.responseHeaders.set("Content-Range", "bytes */${audio.size}"); ex.sendResponseHeaders(416, -1); return }
            if (range != null) ex.responseHeaders.set("Content-Range", "bytes $from-$to/${audio.size}")
            val length = to - from + 1
            ex.sendResponseHeaders(if (range != null) 206 else 200, if (ex.requestMethod == "HEAD") -1 else length)
            if (ex.requestMethod != "GET") return
            var sent = 0
            while (sent < length) {
                val hold = stallAfter
                if (hold != null && sent >= hold) { Thread.sleep(20); continue }
                val n = minOf(length.toInt() - sent, (hold ?: Int.MAX_VALUE) - sent, 16 * 1024)
                ex.responseBody.write(audio, from.toInt() + sent, n); ex.responseBody.flush(); sent += n
            }
        } catch (e: Exception) {
            // The player closed the stream early (a seek or stop); nothing more to send.
        } finally { ex.close() }
    }

    /** Lets this JVM's https clients (the player's and the download worker's) trust the stub's certificate. */
    fun trust() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    companion object {
        /** [seconds] of a sine at [hz] as a 16-bit mono 8 kHz WAV file. */
        fun tone(hz: Double, seconds: Int): ByteArray {
            val rate = 8000; val samples = rate * seconds; val data = samples * 2
            val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            b.put("data".toByteArray()).putInt(data)
            for (i in 0 until samples) b.putShort((sin(2 * PI * hz * i / rate) * 8000).toInt().toShort())
            return b.array()
        }
    }
}

private val stores = WeakHashMap<StubServer, MusicStore>()

/** This server's music: catalog, files and the play-link requests it has seen. */
val StubServer.music: MusicStore get() = synchronized(stores) { stores.getOrPut(this) { MusicStore() } }

internal fun StubServer.musicRoutes() {
    val store = music
    println("Music files: ${store.url("<id>")}, certificate in ${store.trustStore.path}")
    // Open to guests too: the music sheet is reachable without signing in.
    route("GET", "/v1/music/catalog", auth = false) { store.catalog() }
    route("GET", "/v1/music/tracks/([^/]+)/play", auth = false) { c ->
        val track = synchronized(store.tracks) { store.tracks[c.path(1)] } ?: fail(404, "این آهنگ دیگر در کتابخانه نیست")
        val download = c.query("download") == "true"
        store.requests += track.id + if (download) "?download" else ""
        if (!download) return@route JSONObject().put("url", store.url(track.id))
        if (!track.offline) fail(403, "این آهنگ برای دانلود آزاد نیست")
        JSONObject().put("url", store.url(track.id)).put("size", track.size).put("sha256", track.sha256)
    }
}
