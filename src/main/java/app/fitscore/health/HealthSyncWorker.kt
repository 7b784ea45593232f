/*
 * Uploads a window of Health Connect data in one WorkManager run. doWork takes the import URL,
 * token and watermark from SecureStore and reads daily totals and sessions for the window
 * HealthMapper picks. HealthMapper shapes them into chunks, and post sends each one. The watermark
 * "lastSyncDate" is the only state carried to later runs, and it moves to the window's last day
 * only after every chunk is accepted.
 */
package app.fitscore.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The daily sync: reads the window since the last sync from Health Connect, shapes it with
 * HealthMapper and POSTs each chunk to the importUrl kept in SecureStore.
 */
class HealthSyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val prefs = SecureStore.prefs(applicationContext)
        val url = prefs.getString("importUrl", null)
        val token = prefs.getString("accessToken", null)
        // A missing URL or token ends the run with failure before Health Connect is read.
        if (url == null || token == null) return Result.failure()
        // As HealthMapperTest expects, no watermark or an unparseable one gives the last 30 days.
        // A valid one restarts the window a day before it, and the start never lies more than 399
        // days back.
        val (first, last) = HealthMapper.window(prefs.getString("lastSyncDate", null), LocalDate.now())
        val client = HealthConnectClient.getOrCreate(applicationContext)
        val chunks = HealthMapper.chunks(
            HealthMapper.days(HealthReader.dailyTotals(client, first.toString(), last.toString())),
            HealthMapper.workouts(HealthReader.sessions(client, first.toString(), last.toString())),
        )
        try {
            for (chunk in chunks) {
                // A status outside 2xx, or any IOException (a malformed URL included), gives retry
                // and leaves the watermark untouched. The next run then sends the whole window
                // again, including chunks that were already accepted.
                if (post(url, token, chunk) !in 200..299) return Result.retry()
            }
        } catch (_: IOException) {
            return Result.retry()
        }
        prefs.edit().putString("lastSyncDate", last.toString()).apply()
        return Result.success()
    }

    /** POSTs one chunk as JSON with the bearer token and returns the HTTP status. */
    private suspend fun post(url: String, token: String, chunk: JSONObject): Int =
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.outputStream.use { it.write(chunk.toString().toByteArray()) }
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        }
}
