/*
 * Exercises the FitScoreHealth plugin the way the web page would: every call goes as a JSON
 * message through Host.call, and the test reads the "data" or "error" of the answer. The top-level
 * helpers build calls, ISO instants in the system zone and record lines for Host.insert.
 * Host.grant and the "grant" list of a call play the user's choices on Health Connect's permission
 * screen. Dates are fixed, so the expected JSON can be written out in full.
 */
package app.fitscore

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission.Companion.PERMISSION_READ_HEALTH_DATA_HISTORY as HISTORY
import androidx.health.connect.client.permission.HealthPermission.Companion.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND as BACKGROUND
import app.fitscore.health.HealthConnectPlugin
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls FitScoreHealth as the web page does, through Capacitor's bridge. */
fun Host.call(method: String, options: String = "{}", grant: List<String> = emptyList()): JSONObject =
    call(JSONObject("""{"pluginId":"FitScoreHealth","methodName":"$method","options":$options}""").put("grant", JSONArray(grant)))

/**
 * A successful answer carries the plugin's result under "data"; a rejected one carries it under
 * "error", as missingArgumentsReject reads it.
 */
fun data(answer: JSONObject): JSONObject = answer.getJSONObject("data")

/** An ISO instant at [hour] o'clock local time on [date]. */
fun at(date: LocalDate, hour: Int) = date.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toString()

/** A record for Host.insert from [from] to [to] o'clock on [date]. */
fun record(type: String, date: LocalDate, from: Int, to: Int, value: Pair<String, Number>): JSONObject =
    JSONObject().put("type", type).put("start", at(date, from)).put("end", at(date, to)).put(value.first, value.second)

/**
 * The four read permissions, e.g. "android.permission.health.READ_STEPS"; background and history
 * reads are not among them.
 */
val READS = listOf("STEPS", "DISTANCE", "ACTIVE_CALORIES_BURNED", "EXERCISE").map { "android.permission.health.READ_$it" }

@RunWith(RobolectricTestRunner::class)
class FitScoreHealthTest {

    private val day = LocalDate.parse("2026-12-01")
    /**
     * Both bounds are inclusive, so readDailyTotals answers three days for this window.
     */
    private val window = """{"from":"2026-12-01","to":"2026-12-03"}"""

    private fun state(answer: JSONObject) = data(answer).getString("state")

    @Test
    fun startRegistersFitScoreHealthOnTheBridge() {
        assertNotNull(Host().activity.bridge.getPlugin("FitScoreHealth"))
    }

    @Test
    fun isAvailableReportsHealthConnect() {
        assertTrue(data(Host().call("isAvailable")).getBoolean("available"))
    }

    @Test
    fun withoutHealthConnectNothingIsAvailableOrGranted() {
        val host = Host(healthConnect = false)
        assertFalse(data(host.call("isAvailable")).getBoolean("available"))
        assertEquals("denied", state(host.call("checkHealthPermissions")))
        assertEquals("denied", state(host.call("requestHealthPermissions")))
    }

    @Test
    fun checkHealthPermissionsReportsGranted() {
        val host = Host()
        host.grant(READS)
        assertEquals("granted", state(host.call("checkHealthPermissions")))
    }

    @Test
    fun onlyTheFourReadsDecideThePartialAndDeniedStates() {
        val host = Host()
        // Background and history alone still count as denied. Adding one of the four reads makes
        // the state partial, and the earlier grants stay in place.
        host.grant(listOf(BACKGROUND, HISTORY))
        assertEquals("denied", state(host.call("checkHealthPermissions")))
        host.grant(READS.take(1))
        assertEquals("partial", state(host.call("checkHealthPermissions")))
    }

    @Test
    fun requestHealthPermissionsAsksForBackgroundAndHistoryToo() {
        val host = Host()
        // The grant list answers the permission screen the call opens. The set compared below
        // shows that the plugin asked for all six permissions.
        assertEquals("granted", state(host.call("requestHealthPermissions", grant = READS + BACKGROUND + HISTORY)))
        val granted = runBlocking { HealthConnectClient.getOrCreate(host.activity).permissionController.getGrantedPermissions() }
        assertEquals((READS + BACKGROUND + HISTORY).toSet(), granted)
    }

    @Test
    fun readDailyTotalsGivesEachLocalDayWithoutAbsentValues() {
        val host = Host()
        host.insert(
            JSONArray(
                listOf(
                    record("Steps", day, 8, 9, "count" to 4000), record("Steps", day, 22, 23, "count" to 1500),
                    record("Distance", day, 8, 9, "meters" to 3200.5), record("ActiveCaloriesBurned", day, 8, 9, "kcal" to 210),
                    record("ExerciseSession", day, 8, 9, "exerciseType" to 56), record("Steps", day.plusDays(1), 8, 9, "count" to 300),
                ),
            ),
        )
        // Traced: on the first day the steps 4000 + 1500 give 5500, with the 22 to 23 o'clock
        // record still counting for that local day. The 8 to 9 o'clock session gives 60 active
        // minutes. The second day has only steps, so its other fields are left out. The third day
        // has no records yet still appears, with steps 0.
        assertEquals(
            """[{"date":"2026-12-01","steps":5500,"distanceM":3200.5,"activeKcal":210,"activeMinutes":60},""" +
                """{"date":"2026-12-02","steps":300},{"date":"2026-12-03","steps":0}]""",
            data(host.call("readDailyTotals", window)).getString("days"),
        )
    }

    @Test
    fun readExerciseSessionsGivesEachSessionWithItsTotals() {
        val host = Host()
        val ids = host.insert(
            JSONArray(
                listOf(
                    record("ExerciseSession", day, 10, 11, "exerciseType" to 56), record("Distance", day, 10, 11, "meters" to 9000),
                    record("ActiveCaloriesBurned", day, 10, 11, "kcal" to 650), record("ExerciseSession", day, 18, 19, "exerciseType" to 83),
                ),
            ),
        )
        fun session(id: String, type: String, from: Int) =
            JSONObject().put("id", id).put("exerciseType", type).put("start", at(day, from)).put("end", at(day, from + 1))
        // ids[1] and ids[2] belong to the distance and calorie records, which are not sessions.
        // Their values land, as doubles, on the running session whose hour they share. The yoga
        // session (type 83) has no totals and omits them.
        assertEquals(
            JSONArray(listOf(session(ids[0], "running", 10).put("distanceM", 9000.0).put("kcal", 650.0), session(ids[3], "yoga", 18))).toString(),
            data(host.call("readExerciseSessions", window)).getString("sessions"),
        )
    }

    @Test
    fun readExerciseSessionsFollowsEveryPage() {
        val host = Host()
        // Start hours run through it % 23, so all 1001 sessions lie on the window's first day. The
        // count only matches if the plugin keeps following page tokens until none is left.
        host.insert(JSONArray(List(1001) { record("ExerciseSession", day, it % 23, it % 23 + 1, "exerciseType" to 79) }))
        assertEquals(1001, data(host.call("readExerciseSessions", window)).getJSONArray("sessions").length())
    }

    @Test
    fun secretsAreKeptEncrypted() {
        val host = Host()
        host.call("setSecret", """{"key":"accessToken","value":"tok-123"}""")
        assertEquals("tok-123", data(host.call("getSecret", """{"key":"accessToken"}""")).getString("value"))
        // The file is read without decryption, and neither the value nor the key name may appear
        // in it, because SecureStore encrypts keys as well as values.
        val raw = host.activity.getSharedPreferences(HealthConnectPlugin.SECURE_FILE, 0).all.toString()
        assertFalse(raw, raw.contains("tok-123") || raw.contains("accessToken"))
        host.call("removeSecret", """{"key":"accessToken"}""")
        // After removeSecret, getSecret answers with a JSON null value rather than rejecting.
        assertTrue(data(host.call("getSecret", """{"key":"accessToken"}""")).isNull("value"))
    }

    @Test
    fun missingArgumentsReject() {
        val host = Host()
        val bounds = "from and to are required (YYYY-MM-DD)"
        listOf(
            Triple("readDailyTotals", """{"from":"2026-12-01"}""", bounds), Triple("readExerciseSessions", """{"to":"2026-12-01"}""", bounds),
            Triple("getSecret", "{}", "key is required"), Triple("setSecret", """{"key":"k"}""", "value is required"),
            Triple("removeSecret", "{}", "key is required"),
        ).forEach { (method, options, message) ->
            val answer = host.call(method, options)
            // Each rejection has success false and the exact message; the two read methods share
            // one message.
            assertFalse(method, answer.getBoolean("success"))
            assertEquals(method, message, answer.getJSONObject("error").getString("message"))
        }
    }
}
