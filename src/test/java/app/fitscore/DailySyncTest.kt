/*
 * Drives the daily sync end to end under Robolectric. Records go in through Host.insert, settings
 * go in through the plugin's setSecret, and an ImportServer on a free loopback port takes the
 * uploads. Some tests schedule through the plugin and fire the work with Host.runDueWork. Others
 * call HealthSyncWorker.doWork directly and check its Result and the stored watermark.
 */
package app.fitscore

import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.fitscore.health.HealthSyncWorker
import app.fitscore.health.SecureStore
import app.fitscore.stubs.ImportServer
import app.fitscore.stubs.ShadowSdkExtensions
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailySyncTest {

    private val today = LocalDate.now()
    private val server = ImportServer(0, "token")
    private val host = Host()

    @After
    fun stopServer() = server.stop()

    private fun setSecret(key: String, value: String) = host.call("setSecret", """{"key":"$key","value":"$value"}""")

    /**
     * Each d gives a Steps record from 0 to 1 o'clock, d days back, with 100 + d steps; steps(3,
     * 2) stores 103 and 102.
     */
    private fun steps(vararg daysBack: Long) =
        host.insert(JSONArray(daysBack.map { record("Steps", today.minusDays(it), 0, 1, "count" to 100 + it) }))

    private fun work() = WorkManager.getInstance(host.activity).getWorkInfosForUniqueWork("fitscore_daily_health_sync").get()

    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<HealthSyncWorker>(host.activity).build().doWork() }

    private fun lastSyncDate() = SecureStore.prefs(host.activity).getString("lastSyncDate", null)

    @Test
    fun scheduleDailySyncUploadsTheDaysAndWorkouts() {
        host.insert(JSONArray(listOf(record("ExerciseSession", today, 0, 1, "exerciseType" to 56))))
        steps(0)
        setSecret("importUrl", server.url)
        setSecret("accessToken", "token")
        host.call("scheduleDailySync")
        host.runDueWork()
        assertEquals(100, server.days.getValue(today.toString()).getInt("steps"))
        // exerciseType 56 is read as "running", which the mapper turns into "run".
        assertEquals("run", server.workouts.values.single().getString("type"))
        assertEquals(today.toString(), lastSyncDate())
    }

    @Test
    fun cancelDailySyncCancelsTheWork() {
        host.call("scheduleDailySync")
        host.call("cancelDailySync")
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    }

    @Test
    fun withoutBackgroundReadsNothingIsScheduled() {
        // Below extension version 13 the call still succeeds, but nothing is enqueued.
        ShadowSdkExtensions.version = 12
        assertTrue(host.call("scheduleDailySync").getBoolean("success"))
        assertTrue(work().isEmpty())
    }

    @Test
    fun theWorkerFailsWithoutSettingsAndRetriesARefusedOrLostImport() {
        steps(0)
        setSecret("importUrl", server.url)
        // No token gives failure, and the wrong token draws a 401 and a retry. A stopped server
        // refuses the connection and also gives a retry. None of these runs writes the watermark.
        assertEquals(Result.failure(), runWorker())
        setSecret("accessToken", "wrong")
        assertEquals(Result.retry(), runWorker())
        setSecret("accessToken", "token")
        server.stop()
        assertEquals(Result.retry(), runWorker())
        assertNull(lastSyncDate())
    }

    @Test
    fun aLaterSyncStartsFromTheWatermarksOverlap() {
        steps(3, 2)
        setSecret("importUrl", server.url)
        setSecret("accessToken", "token")
        setSecret("lastSyncDate", today.minusDays(1).toString())
        assertEquals(Result.success(), runWorker())
        // A watermark of yesterday starts the window at today - 2, which leaves out the record
        // from 3 days back. Yesterday and today have no steps and are dropped, like the zero-step
        // day in HealthMapperTest.
        assertEquals(setOf(today.minusDays(2).toString()), server.days.keys)
        assertEquals(today.toString(), lastSyncDate())
    }
}
