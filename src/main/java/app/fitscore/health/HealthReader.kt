/*
 * Reads Health Connect data for an inclusive range of ISO calendar dates. dailyTotals asks for one
 * aggregate bucket per local day and turns each bucket into a DayTotals. sessions pages through
 * exercise session records and makes one aggregate call over each session's own span. It then
 * builds a SessionRaw whose type string comes from exerciseName. The object holds no state, so
 * each call stands alone.
 */
package app.fitscore.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException

object HealthReader {

    /**
     * Both strings must parse with LocalDate.parse, or it throws. The end bound is the start of
     * the day after `to`, so that whole day counts; from equal to to gives a one-day range.
     */
    suspend fun dailyTotals(c: HealthConnectClient, from: String, to: String): List<DayTotals> {
        // These are zone-less local date-times, matching the one-day Period slicer, so days follow
        // local calendar boundaries.
        val f = LocalDate.parse(from).atStartOfDay()
        val t = LocalDate.parse(to).plusDays(1).atStartOfDay()
        val res = c.aggregateGroupByPeriod(
            AggregateGroupByPeriodRequest(
                metrics = setOf(
                    StepsRecord.COUNT_TOTAL,
                    DistanceRecord.DISTANCE_TOTAL,
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                    ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
                ),
                timeRangeFilter = TimeRangeFilter.between(f, t),
                timeRangeSlicer = Period.ofDays(1),
            )
        )
        // Each bucket yields one DayTotals dated by its local start day. A missing step count
        // becomes 0, while missing distance, calories or duration stay null, so only those three
        // can show "no data".
        return res.map { bucket ->
            DayTotals(
                date = bucket.startTime.toLocalDate().toString(),
                steps = bucket.result[StepsRecord.COUNT_TOTAL] ?: 0L,
                distanceM = bucket.result[DistanceRecord.DISTANCE_TOTAL]?.inMeters,
                activeKcal = bucket.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories,
                activeMinutes = bucket.result[ExerciseSessionRecord.EXERCISE_DURATION_TOTAL]?.toMinutes(),
            )
        }
    }

    suspend fun sessions(c: HealthConnectClient, from: String, to: String): List<SessionRaw> {
        // Unlike dailyTotals, this converts the dates to instants with the device's current zone,
        // so a zone change between calls shifts the window.
        val zone = ZoneId.systemDefault()
        val filter = TimeRangeFilter.between(
            LocalDate.parse(from).atStartOfDay(zone).toInstant(),
            LocalDate.parse(to).plusDays(1).atStartOfDay(zone).toInstant(),
        )
        val out = mutableListOf<SessionRaw>()
        // A null token requests the first page.
        var token: String? = null
        do {
            val resp = c.readRecords(
                ReadRecordsRequest(ExerciseSessionRecord::class, filter, pageToken = token)
            )
            for (rec in resp.records) {
                // Per-session totals are best effort; failures leave them null.
                var distanceMeters: Double? = null
                var activeKcal: Double? = null
                // Makes one aggregate call per session, over exactly that session's start and end.
                // Any other exception than cancellation only leaves distance and calories null and
                // never drops the session.
                try {
                    val agg = c.aggregate(
                        AggregateRequest(
                            metrics = setOf(
                                DistanceRecord.DISTANCE_TOTAL,
                                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                            ),
                            timeRangeFilter = TimeRangeFilter.between(rec.startTime, rec.endTime),
                        )
                    )
                    // A metric with no data reads as null here, the same as a failed call.
                    distanceMeters = agg[DistanceRecord.DISTANCE_TOTAL]?.inMeters
                    activeKcal = agg[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation stops the whole read instead of being
                    // swallowed by the general catch below.
                    throw e
                } catch (_: Exception) { }
                out += SessionRaw(
                    id = rec.metadata.id,
                    exerciseType = exerciseName(rec.exerciseType),
                    start = rec.startTime,
                    end = rec.endTime,
                    distanceM = distanceMeters,
                    kcal = activeKcal,
                )
            }
            // The loop ends once the token is null or empty; sessions from all pages are kept in
            // the order returned.
            token = resp.pageToken
        } while (!token.isNullOrEmpty())
        return out
    }

    // Maps Health Connect exercise types to the stored activity names.
    fun exerciseName(t: Int) = when (t) {
        // Related types such as running and treadmill running share one name, so the stored name
        // cannot tell them apart; any type not listed becomes "other".
        ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING -> "hiit"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hiking"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "strength_training"
        ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL -> "elliptical"
        ExerciseSessionRecord.EXERCISE_TYPE_PILATES -> "pilates"
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING,
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE -> "rowing"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "biking"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "swimming_open_water"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swimming_pool"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "weightlifting"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
        else -> "other"
    }
}
