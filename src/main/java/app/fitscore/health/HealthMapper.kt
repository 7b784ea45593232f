package app.fitscore.health

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure shaping of raw Health Connect data into import payloads.
 *
 * Invariants enforced here:
 *  - workout.type is one of the known types; anything else maps to "other"
 *  - workout.start is UTC ms; durationS ∈ [1, 86400]
 *  - externalId is stable per session and capped at 200 chars
 *  - days are unique by date, bounded in range, and never all-zero
 *  - chunks respect the 400 day / 500 workout limits
 */
object HealthMapper {

    private val TYPES = setOf("walk", "run", "cycle", "strength", "swim", "hike", "yoga", "other")

    // Plural or action forms → internal name.
    // Keys are lowercase letters only.
    private val ALIASES = mapOf(
        "walking" to "walk",
        "running" to "run",
        "jog" to "run",
        "jogging" to "run",
        "cycling" to "cycle",
        "biking" to "cycle",
        "bike" to "cycle",
        "swimming" to "swim",
        "hiking" to "hike",
        "strengthtraining" to "strength",
        "traditionalstrengthtraining" to "strength",
        "functionalstrengthtraining" to "strength",
        "weighttraining" to "strength",
        "weights" to "strength",
    )

    // Checked in order; the first matching prefix wins.
    private val PREFIXES = listOf(
        "walking" to "walk",
        "running" to "run",
        "biking" to "cycle",
        "cycling" to "cycle",
        "swimming" to "swim",
        "hiking" to "hike",
        "strength" to "strength",
        "weightlifting" to "strength",
        "yoga" to "yoga",
    )

    /** Map a Health Connect exerciseType (enum key or simple string) to the known type set. */
    fun mapExerciseType(storeName: String?): String {
        val s0 = (storeName ?: "").lowercase(Locale.ROOT)
        // Stripping non-letters lets enum keys match, e.g. "STRENGTH_TRAINING" →
        // "strengthtraining" → "strength".
        val s = NON_LETTERS.replace(s0, "")
        if (s.isEmpty()) return "other"
        if (s in TYPES) return s
        ALIASES[s]?.let { return it }
        for ((prefix, mapped) in PREFIXES) if (s.startsWith(prefix)) return mapped
        return "other"
    }

    private val DATE_RE = Regex("""^\d{4}-\d{2}-\d{2}$""")
    private val NON_LETTERS = Regex("[^a-z]")

    private fun isValidDate(d: String?): Boolean =
        try {
            // The pattern rejects other shapes, and parsing rejects impossible days such as 30
            // February.
            d != null && DATE_RE.matches(d) && LocalDate.parse(d).toString() == d
        } catch (_: Exception) {
            false
        }

    private fun bounded(v: Double?, maxV: Double): Long? {
        if (v == null || !v.isFinite()) return null
        // Values are clamped into [0, maxV] before rounding: −5 → 0, 2000.7 with maxV 1440 → 1440,
        // 12.5 → 13.
        return minOf(maxV, max(0.0, v)).roundToLong()
    }

    /**
     * Shape per-day totals into day objects: valid dates, finite and
     * bounded values, missing fields omitted, and all-zero days dropped entirely.
     */
    fun days(totals: List<DayTotals>): List<JSONObject> {
        val byDate = linkedMapOf<String?, JSONObject>() // dedupe by date, last wins
        for (t in totals) {
            if (!isValidDate(t.date)) continue
            val steps = bounded(t.steps.toDouble(), 150000.0) ?: 0L
            val minutes = bounded(t.activeMinutes?.toDouble(), 1440.0)
            val distance = bounded(t.distanceM, 500000.0)
            val kcal = bounded(t.activeKcal, 20000.0)
            // A day is dropped only when every field is zero or absent. steps is never null, so it
            // is always emitted.
            if (steps == 0L && (minutes ?: 0L) == 0L &&
                (distance ?: 0L) == 0L && (kcal ?: 0L) == 0L
            ) {
                continue
            }
            val obj = JSONObject().put("date", t.date).put("steps", steps)
            if (minutes != null) obj.put("activeMinutes", minutes)
            if (distance != null) obj.put("distanceM", distance)
            if (kcal != null) obj.put("activeKcal", kcal)
            byDate[t.date] = obj
        }
        // yyyy-MM-dd strings sort chronologically as text.
        return byDate.values.sortedBy { it.getString("date") }
    }

    private val ISO_MS: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    /**
     * Shape raw sessions into workout objects, one per session. Sessions
     * without an id or with a duration outside [1, 86400] seconds are skipped.
     */
    fun workouts(sessions: List<SessionRaw>): List<JSONObject> {
        val out = linkedMapOf<String, JSONObject>() // dedupe by externalId, last wins
        for (s in sessions) {
            if (s.id.isEmpty()) continue
            // Truncating both ends to milliseconds first makes durationS agree with the emitted
            // start string. Rounding is to the nearest second, so 1499 ms gives 1 s, while 499 ms
            // gives 0 and is skipped, as is any end before start.
            val startMs = s.start.truncatedTo(ChronoUnit.MILLIS).toEpochMilli()
            val endMs = s.end.truncatedTo(ChronoUnit.MILLIS).toEpochMilli()
            val durationS = ((endMs - startMs) / 1000.0).roundToLong()
            if (durationS < 1 || durationS > 86400) continue
            val externalId = "hc:${s.id}".take(200)
            val obj = JSONObject()
                .put("type", mapExerciseType(s.exerciseType))
                .put("start", ISO_MS.format(Instant.ofEpochMilli(startMs)))
                .put("durationS", durationS)
                .put("externalId", externalId)
            bounded(s.distanceM, 1_000_000.0)?.let { obj.put("distanceM", it) }
            bounded(s.kcal, 20_000.0)?.let { obj.put("kcal", it) }
            out[externalId] = obj
        }
        // The fixed-width UTC format makes text order chronological.
        return out.values.sortedBy { it.getString("start") }
    }

    /**
     * Pack days and workouts into import payloads under the limits
     * (≤400 days, ≤500 workouts each).
     */
    fun chunks(
        days: List<JSONObject>,
        workouts: List<JSONObject>,
    ): List<JSONObject> {
        // This is ceiling division per limit, and the larger count wins. For example, 401 days and
        // 10 workouts give 2 chunks, the second holding 1 day and no workouts. Empty inputs give
        // no chunks.
        val nChunks = maxOf(
            (days.size + MAX_IMPORT_DAYS - 1) / MAX_IMPORT_DAYS,
            (workouts.size + MAX_IMPORT_WORKOUTS - 1) / MAX_IMPORT_WORKOUTS,
        )
        // Days and workouts are sliced independently, so a chunk's workouts need not fall on that
        // chunk's days.
        return (0 until nChunks).map { i ->
            JSONObject()
                .put("source", "health_connect")
                .put("days", JSONArray(days.drop(i * MAX_IMPORT_DAYS).take(MAX_IMPORT_DAYS)))
                .put(
                    "workouts",
                    JSONArray(workouts.drop(i * MAX_IMPORT_WORKOUTS).take(MAX_IMPORT_WORKOUTS)),
                )
        }
    }

    const val MAX_IMPORT_DAYS = 400
    const val MAX_IMPORT_WORKOUTS = 500

    /**
     * Pull window [first, last] in local-date terms, clamped to the
     * 400-day limit. After a previous sync, the last OVERLAP_DAYS days up to
     * the last sync date are pulled again.
     */
    const val OVERLAP_DAYS = 2

    fun window(
        lastSyncDate: String?,
        today: LocalDate,
        defaultDays: Int = 30,
    ): Pair<LocalDate, LocalDate> {
        // defaultDays is clamped to [1, 400], so 0 backfills just today.
        val back = minOf(MAX_IMPORT_DAYS, max(1, defaultDays))
        var first = if (lastSyncDate != null && isValidDate(lastSyncDate)) {
            // Synced before: re-pull the overlap ending at the last sync date.
            LocalDate.parse(lastSyncDate).minusDays((OVERLAP_DAYS - 1).toLong())
        } else {
            // First pull (or an unparsable watermark): backfill the
            // default window.
            today.minusDays((back - 1).toLong())
        }
        // first is kept within [today − 399, today], so the window never exceeds 400 inclusive
        // days. A lastSyncDate after today collapses it to today alone.
        val earliest = today.minusDays((MAX_IMPORT_DAYS - 1).toLong())
        if (first.isBefore(earliest)) first = earliest
        if (first.isAfter(today)) first = today
        return first to today
    }
}
