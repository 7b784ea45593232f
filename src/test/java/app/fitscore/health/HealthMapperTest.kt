/*
 * Tests HealthMapper's pure functions on hand-made inputs, with no Android or Health Connect
 * involved. It covers type names, the cleaning of daily totals and sessions, the split into import
 * chunks and the sync window.
 */
package app.fitscore.health

import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthMapperTest {

    @Test
    fun mapExerciseTypeFoldsStoredNamesIntoKnownTypes() {
        // Matching ignores case, and unknown names, the empty string and null all fold to "other".
        mapOf(
            "running" to "run", "strength_training" to "strength", "STRENGTH_TRAINING" to "strength",
            "swimming_pool" to "swim", "weightlifting" to "strength", "biking" to "cycle", "yoga" to "yoga",
            "hiit" to "other", "" to "other", null to "other",
        ).forEach { (name, type) -> assertEquals("$name", type, HealthMapper.mapExerciseType(name)) }
    }

    @Test
    fun daysAreValidBoundedUniqueAndSorted() {
        val days = HealthMapper.days(
            listOf(
                DayTotals("2026-12-03", 200_000, -5.0, 12.5, 2000),
                DayTotals("2026-12-02", 3, null, null, null),
                DayTotals("2026-02-30", 5, null, null, null),
                DayTotals("2026-12-01", 0, 0.0, null, 0),
                DayTotals("2026-12-02", 7, null, null, null),
            ),
        )
        // Traced: 2026-02-30 is not a date and is dropped. Of the two entries for the 2nd, the
        // later one (7) wins, and the 0-step day is dropped. On the 3rd, steps cap at 150000,
        // minutes at 1440, distance -5.0 becomes 0 and 12.5 kcal rounds to 13. Nulls are left out
        // and the days are sorted.
        assertEquals(
            """[{"date":"2026-12-02","steps":7},""" +
                """{"date":"2026-12-03","steps":150000,"activeMinutes":1440,"distanceM":0,"activeKcal":13}]""",
            JSONArray(days).toString(),
        )
    }

    @Test
    fun workoutsNeedAnIdAndAPlausibleDuration() {
        val t = Instant.parse("2026-12-01T10:00:00.123456Z")
        val workouts = HealthMapper.workouts(
            listOf(
                SessionRaw("b", "running", t.plusSeconds(3600), t.plusSeconds(5400), 5000.4, null),
                SessionRaw("a", "yoga", t, t.plusMillis(1499), null, 30.0),
                SessionRaw("", "walking", t, t.plusSeconds(60), null, null),
                SessionRaw("c", "walking", t, t.plusMillis(499), null, null),
                SessionRaw("d", "walking", t, t.plusSeconds(86_401), null, null),
                SessionRaw("x".repeat(300), "hiking", t, t.plusSeconds(60), null, null),
            ),
        )
        // The empty id, the 0.499 s session and the 86401 s one (over a day) are dropped. The
        // 300-character id is cut so that "hc:" plus it makes 200 characters, and the rest sort by
        // start.
        assertEquals(listOf("hc:a", "hc:" + "x".repeat(197), "hc:b"), workouts.map { it.getString("externalId") })
        // 1.499 s gives durationS 1, the start keeps millisecond precision and null values are
        // left out.
        assertEquals(
            """{"type":"yoga","start":"2026-12-01T10:00:00.123Z","durationS":1,"externalId":"hc:a","kcal":30}""",
            workouts[0].toString(),
        )
        assertEquals(listOf("run", 1800L, 5000L), workouts[2].let { listOf(it["type"], it["durationS"], it["distanceM"]) })
    }

    @Test
    fun chunksKeepTheImportLimits() {
        val chunks = HealthMapper.chunks(List(401) { JSONObject().put("date", "$it") }, List(10) { JSONObject() })
        // 401 days make one chunk of 400 and one of 1; all 10 workouts ride in the first chunk,
        // and the second gets an empty array.
        assertEquals(listOf(400, 1), chunks.map { it.getJSONArray("days").length() })
        assertEquals(listOf(10, 0), chunks.map { it.getJSONArray("workouts").length() })
        assertEquals("400", chunks[1].getJSONArray("days").getJSONObject(0).getString("date"))
        assertEquals("health_connect", chunks[0].getString("source"))
        // 501 workouts likewise need two chunks. With no data there is no chunk at all, so the
        // worker posts nothing yet still moves its watermark.
        assertEquals(2, HealthMapper.chunks(emptyList(), List(501) { JSONObject() }).size)
        assertTrue(HealthMapper.chunks(emptyList(), emptyList()).isEmpty())
    }

    @Test
    fun windowBackfillsFirstThenOverlapsTheLastSync() {
        val today = LocalDate.parse("2026-12-16")
        // With today as D: no watermark or an unparseable one backfills from D - 29. A valid one
        // starts a day before it. The start never goes back more than 399 days, nor past today.
        assertEquals(LocalDate.parse("2026-11-17") to today, HealthMapper.window(null, today))
        assertEquals(LocalDate.parse("2026-11-17") to today, HealthMapper.window("12/10/2026", today))
        assertEquals(LocalDate.parse("2026-12-09") to today, HealthMapper.window("2026-12-10", today))
        assertEquals(today.minusDays(399) to today, HealthMapper.window("2020-01-01", today))
        assertEquals(today to today, HealthMapper.window("2027-01-01", today))
    }
}
