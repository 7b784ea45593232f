/*
 * Stand-in for the Health Connect system service (a device service): records kept in memory, insert
 * with ids, paged read, and aggregates summed from the records. ShadowSdkExtensions gives the module
 * version that makes background and history reads available.
 */
package app.fitscore.stubs

import android.health.connect.AggregateRecordsGroupedByPeriodResponse
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.os.OutcomeReceiver
import android.os.ext.SdkExtensions
import java.time.Duration
import java.time.LocalDateTime
import java.time.Period
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = HealthConnectManager::class, minSdk = 34, isInAndroidSdk = false)
class ShadowHealthConnectManager {

    /**
     * No permission is checked here or in the reads; the Health Connect service rejects a caller
     * that lacks the write or read permission for a record type.
     */
    @Implementation
    fun insertRecords(
        records: List<Record>,
        executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
    ) {
        records.forEach { it.metadata.setId(UUID.randomUUID().toString()) }
        // Every record is taken as an IntervalRecord, so an instant record such as a weight
        // reading fails here, while the platform stores both kinds.
        stored += records.map { it as IntervalRecord }
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        // Only filter-based requests are handled; an id-based ReadRecordsRequestUsingIds, which
        // the platform also serves, fails this cast.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val all = matching(filters.timeRangeFilter!!).filter { request.recordType.isInstance(it) }.sortedBy { it.startTime }
        // The page token is the index of the next record; -1 ends paging.
        val from = maxOf(filters.pageToken, 0L).toInt()
        val page = all.drop(from).take(filters.pageSize).map { request.recordType.cast(it)!! }
        val next = if (from + page.size < all.size) (from + page.size).toLong() else -1L
        executor.execute { callback.onResult(ReadRecordsResponse(page, next)) }
    }

    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        val response = AggregateRecordsResponse<T>(totals(request, matching(request.timeRangeFilter)))
        executor.execute { callback.onResult(response) }
    }

    @Implementation
    fun <T> aggregateGroupByPeriod(
        request: AggregateRecordsRequest<T>,
        period: Period,
        executor: Executor,
        callback: OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException>,
    ) {
        val range = request.timeRangeFilter as LocalTimeRangeFilter
        val last = range.endTime!!
        val buckets = generateSequence(range.startTime!!) { it + period }
            .takeWhile { it.isBefore(last) }
            .map { start ->
                val end = (start + period).let { if (it.isBefore(last)) it else last }
                val slice = LocalTimeRangeFilter.Builder().setStartTime(start).setEndTime(end).build()
                AggregateRecordsGroupedByPeriodResponse<T>(start, end, totals(request, matching(slice)))
            }
            .toList()
        executor.execute { callback.onResult(buckets) }
    }

    /** One result per requested type that has records, keyed as the platform's response expects. */
    private fun totals(request: AggregateRecordsRequest<*>, records: List<IntervalRecord>) =
        request.aggregationTypes.mapNotNull { type ->
            total(type, records)?.let { type.aggregationTypeIdentifier to AggregateResult(it).setDataOrigins(emptyList()) }
        }.toMap()

    private fun total(type: AggregationType<*>, records: List<IntervalRecord>): Any? {
        fun <R> sum(cls: Class<R>, value: (R) -> Double): Double? =
            records.filterIsInstance(cls).takeIf { it.isNotEmpty() }?.sumOf(value)
        return when (type) {
            StepsRecord.STEPS_COUNT_TOTAL -> sum(StepsRecord::class.java) { it.count.toDouble() }?.toLong()
            DistanceRecord.DISTANCE_TOTAL -> sum(DistanceRecord::class.java) { it.distance.inMeters }
                ?.let { Length.fromMeters(it) }
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL ->
                sum(ActiveCaloriesBurnedRecord::class.java) { it.energy.inCalories }?.let { Energy.fromCalories(it) }
            ExerciseSessionRecord.EXERCISE_DURATION_TOTAL -> sum(ExerciseSessionRecord::class.java) {
                Duration.between(it.startTime, it.endTime).toMillis().toDouble()
            }?.toLong()
            else -> null
        }
    }

    /** The stored records that start inside the filter's range, in local time for a local filter. */
    private fun matching(filter: TimeRangeFilter): List<IntervalRecord> = stored.filter {
        when (filter) {
            is TimeInstantRangeFilter -> !it.startTime.isBefore(filter.startTime) && it.startTime.isBefore(filter.endTime)
            is LocalTimeRangeFilter -> LocalDateTime.ofInstant(it.startTime, it.startZoneOffset)
                .let { start -> !start.isBefore(filter.startTime) && start.isBefore(filter.endTime) }
            else -> false
        }
    }

    companion object {
        val stored = CopyOnWriteArrayList<IntervalRecord>()
    }
}

@Implements(value = SdkExtensions::class, minSdk = 30)
class ShadowSdkExtensions {
    companion object {
        /** 13 or more makes background and history reads available on Android 14. */
        var version = 13

        /**
         * The same version comes back for every extension, whereas the platform reports each
         * extension's own version.
         */
        @JvmStatic
        @Implementation
        fun getExtensionVersion(extension: Int): Int = version
    }
}
