/*
 * Downloads one music track, described by JSON in the input data, into app storage as a
 * WorkManager coroutine worker on the IO dispatcher, serialized with other code that holds
 * MusicFiles.lock. It fetches a download link from the API, checks the declared size, hash and
 * free space, then streams the bytes into a .part file while hashing them and reporting progress.
 * Only after the size and hash match is the file renamed into place and the metadata written.
 * Errors become a failure with a message, and cancellation is rethrown.
 */
package ir.ellaro.car

import android.content.Context
import android.net.Uri
import android.os.StatFs
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class MusicDownloadWorker(c: Context, p: WorkerParameters) : CoroutineWorker(c, p) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        MusicFiles.lock.withLock {
            val track = runCatching { JSONObject(inputData.getString("track").orEmpty()) }.getOrNull() ?: return@withContext Result.failure()
            // The id goes into file paths, so it must be exactly 36 lowercase hex digits or
            // hyphens.
            val id = track.optString("id"); if (!id.matches(Regex("[0-9a-f-]{36}"))) return@withContext Result.failure()
            val context = applicationContext; val out = MusicFiles.audio(context, id); val part = File(out.path + ".part")
            // The download goes to a temporary .part file that is only moved into place after size and hash match.
            try {
                // Both files existing counts as already downloaded, so no network call is made.
                if (out.isFile && MusicFiles.meta(context, id).isFile) return@withContext Result.success()
                val link = (context as CarApp).repo.api.call("/v1/music/tracks/$id/play?download=true")
                // The size must be from 16 bytes up to MAX_TRACK, and the hash must be 64
                // lowercase hex characters.
                val size = link.getLong("size"); val hash = link.getString("sha256"); require(size in 16..MusicFiles.MAX_TRACK && hash.matches(Regex("[a-f0-9]{64}")))
                require(MusicFiles.bytes(context) + size <= MusicFiles.MAX_LIBRARY) { "فضای دانلودهای اپ کافی نیست" }
                // This keeps 100,000,000 bytes free on the device beyond the track itself.
                require(StatFs(context.filesDir.path).availableBytes > size + 100_000_000) { "فضای گوشی کافی نیست" }
                val url = link.getString("url"); require(Uri.parse(url).scheme == "https"); val http = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS).build()
                val digest = MessageDigest.getInstance("SHA-256"); var copied = 0L
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    check(response.isSuccessful); val source = requireNotNull(response.body)
                    source.byteStream().use { input -> part.outputStream().use { sink ->
                        val buffer = ByteArray(64 * 1024)
                        // A stop request is checked before each 64 KB read, and the catch below
                        // rethrows the exception.
                        while (true) { if (isStopped) throw CancellationException(); val count = input.read(buffer); if (count < 0) break
                            // A body larger than the declared size fails as soon as it passes that
                            // size.
                            copied += count; require(copied <= size); sink.write(buffer, 0, count); digest.update(buffer, 0, count)
                            // For example, 32768 of 65536 bytes reports 50.
                            setProgress(Data.Builder().put("percent", ((copied * 100) / size).toInt()).build()) }
                    } }
                }
                require(copied == size && digest.digest().joinToString("") { "%02x".format(it) } == hash)
                // Metadata is written only after the rename succeeds, which is what the early-exit
                // check relies on.
                check(part.renameTo(out)); MusicFiles.meta(context, id).writeText(track.put("size", size).put("sha256", hash).toString()); Result.success()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(Data.Builder().put("message", if (e is ApiError) e.message else "دانلود کامل نشد؛ اتصال و فضای گوشی را بررسی و دوباره تلاش کنید.").build()) } finally { part.delete() }
        }
    }
}
