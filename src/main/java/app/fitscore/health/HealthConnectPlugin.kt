/*
 * Bridges JavaScript calls to Health Connect reads, WorkManager scheduling and secure key-value
 * storage. Each plugin method checks that the Health Connect SDK is available, then either answers
 * at once or hands a suspend body to run(), which resolves or rejects the call from an IO
 * coroutine. A permission request opens a system activity; its callback re-reads the granted set
 * and reduces it to "granted", "partial" or "denied" using only the four base read permissions.
 * Daily sync is one uniquely named periodic job, so scheduleDailySync and cancelDailySync must use
 * the same name. The secret methods are synchronous and take their preferences from SecureStore.
 */
package app.fitscore.health

import android.content.Context
import android.content.SharedPreferences

import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.IOException
import java.security.GeneralSecurityException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * FitScore Health Connect bridge for the native app.
 *
 * Exposes: isAvailable / checkHealthPermissions / requestHealthPermissions /
 * readDailyTotals / readExerciseSessions / scheduleDailySync /
 * cancelDailySync / getSecret / setSecret / removeSecret.
 */
@CapacitorPlugin(name = "FitScoreHealth")
class HealthConnectPlugin : Plugin() {

    /**
     * SupervisorJob keeps one failing call's coroutine from cancelling the others running in this
     * scope, and Dispatchers.IO keeps Health Connect reads off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The base read set. stateOf compares against only these four, so the extra background and
     * history permissions never change the reported state.
     */
    private val readPermissions: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class),
    )

    /** Whether a Health Connect feature reports the "available" status. */
    private fun featureAvailable(feature: Int): Boolean = try {
        // Any exception counts as "not available", whether it comes from creating the client or
        // from querying the feature. requestedPermissions then falls back to the four base reads.
        client().features.getFeatureStatus(feature) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    } catch (_: Exception) {
        false
    }

    private fun backgroundAvailable(): Boolean =
        featureAvailable(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND)

    /** All read permissions FitScore may request, with the runtime
     *  background/history permissions only when the feature is supported. */
    private fun requestedPermissions(): Set<String> {
        // Copies the set so that adding optional permissions never changes readPermissions between
        // calls.
        val perms = readPermissions.toMutableSet()
        if (backgroundAvailable()) {
            perms.add(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
        }
        if (featureAvailable(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY)) {
            perms.add(HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY)
        }
        return perms
    }

    private fun available(): Boolean =
        HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE

    private fun client(): HealthConnectClient = HealthConnectClient.getOrCreate(context)

    /**
     * Example: Steps and Distance granted gives "partial". All four plus background gives
     * "granted". Only the background permission gives "denied", because it is not in
     * readPermissions.
     */
    private fun stateOf(granted: Set<String>): String = when {
        granted.containsAll(readPermissions) -> "granted"
        granted.any { it in readPermissions } -> "partial"
        else -> "denied"
    }

    /**
     * Every exception thrown by body, including one from client(), becomes a reject. A null
     * message falls back to a generic text, so each launched call is settled once.
     */
    private fun run(call: PluginCall, body: suspend () -> JSObject) {
        scope.launch {
            try {
                call.resolve(body())
            } catch (ex: Exception) {
                call.reject(ex.message ?: "Health Connect error", ex)
            }
        }
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        call.resolve(JSObject().put("available", available()))
    }

    @PluginMethod
    fun checkHealthPermissions(call: PluginCall) {
        // When the SDK is missing, the call resolves with "denied" instead of rejecting, so
        // JavaScript always receives the same result shape.
        if (!available()) {
            call.resolve(JSObject().put("state", "denied"))
            return
        }
        run(call) {
            val granted = client().permissionController.getGrantedPermissions()
            JSObject().put("state", stateOf(granted))
        }
    }

    @PluginMethod
    fun requestHealthPermissions(call: PluginCall) {
        if (!available()) {
            call.resolve(JSObject().put("state", "denied"))
            return
        }
        val contract = PermissionController.createRequestPermissionResultContract()
        // The request covers the optional background and history permissions only when the device
        // supports them.
        val intent = contract.createIntent(context, requestedPermissions())
        // The string must match the @ActivityCallback method name, or the result is never
        // delivered to it.
        startActivityForResult(call, intent, "onPermissionResult")
    }

    @ActivityCallback
    private fun onPermissionResult(call: PluginCall?, result: ActivityResult) {
        // With no saved call there is nobody to answer. The ActivityResult is ignored, and the
        // state is read again from the permission controller.
        call ?: return
        run(call) {
            val granted = client().permissionController.getGrantedPermissions()
            JSObject().put("state", stateOf(granted))
        }
    }

    @PluginMethod
    fun readDailyTotals(call: PluginCall) {
        val from = call.getString("from")
        val to = call.getString("to")
        // Both bounds are required. The strings are passed unchanged to HealthReader, and no
        // format is checked here.
        if (from == null || to == null) {
            call.reject("from and to are required (YYYY-MM-DD)")
            return
        }
        run(call) {
            val days = JSArray()
            HealthReader.dailyTotals(client(), from, to).forEach { d ->
                val day = JSObject()
                    .put("date", d.date)
                    .put("steps", d.steps)
                // Null optional values are left out of the JSON object rather than written as
                // null. Steps and date are always present.
                d.distanceM?.let { day.put("distanceM", it) }
                d.activeKcal?.let { day.put("activeKcal", it) }
                d.activeMinutes?.let { day.put("activeMinutes", it) }
                days.put(day)
            }
            JSObject().put("days", days)
        }
    }

    @PluginMethod
    fun readExerciseSessions(call: PluginCall) {
        val from = call.getString("from")
        val to = call.getString("to")
        if (from == null || to == null) {
            call.reject("from and to are required (YYYY-MM-DD)")
            return
        }
        run(call) {
            val sessions = JSArray()
            HealthReader.sessions(client(), from, to).forEach { s ->
                val session = JSObject()
                    .put("id", s.id)
                    .put("exerciseType", s.exerciseType)
                    .put("start", s.start.toString())
                    .put("end", s.end.toString())
                // start and end are serialised with toString(). distanceM and kcal appear only
                // when non-null.
                s.distanceM?.let { session.put("distanceM", it) }
                s.kcal?.let { session.put("kcal", it) }
                sessions.put(session)
            }
            JSObject().put("sessions", sessions)
        }
    }

    @PluginMethod
    fun scheduleDailySync(call: PluginCall) {
        if (!available()) {
            // Both early exits resolve without an error, so callers cannot tell a scheduled job
            // from a skipped one.
            call.resolve() // no-op when Health Connect is unavailable
            return
        }
        if (!backgroundAvailable()) {
            // Background reads unsupported: nothing to schedule.
            call.resolve()
            return
        }
        // Runs about every 24 hours and only with a network connection. After a retry the delay
        // starts at 30 minutes and grows exponentially.
        val work = PeriodicWorkRequest.Builder(HealthSyncWorker::class.java, 24, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
            .build()
        // KEEP leaves an already enqueued job with this name untouched, so calling again does not
        // reset its schedule or replace its settings.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "fitscore_daily_health_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            work,
        )
        call.resolve()
    }

    @PluginMethod
    fun cancelDailySync(call: PluginCall) {
        // Does not check availability. Cancelling a name with no enqueued work completes without
        // error.
        WorkManager.getInstance(context).cancelUniqueWork("fitscore_daily_health_sync")
        call.resolve()
    }

    companion object {
        const val SECURE_FILE = "fitscore_secure"
    }

    /**
     * Exceptions from SecureStore propagate to each secret method, where a catch on Exception
     * turns them into rejects.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    private fun securePrefs(ctx: Context): SharedPreferences =
        SecureStore.prefs(ctx)

    @PluginMethod
    fun getSecret(call: PluginCall) {
        // call.reject returns Unit, so the elvis operator both rejects and leaves the method when
        // key is missing.
        val key = call.getString("key") ?: return call.reject("key is required")
        try {
            val value = securePrefs(context).getString(key, null)
            // A missing key resolves with an explicit null value rather than omitting the field.
            call.resolve(JSObject().put("value", value ?: JSObject.NULL))
        } catch (ex: Exception) {
            call.reject(ex.message ?: "Secure storage error", ex)
        }
    }

    @PluginMethod
    fun setSecret(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("key is required")
        val value = call.getString("value") ?: return call.reject("value is required")
        try {
            // apply() writes asynchronously, so the call resolves before the write reaches disk,
            // and later write failures are not reported here.
            securePrefs(context).edit().putString(key, value).apply()
            call.resolve()
        } catch (ex: Exception) {
            call.reject(ex.message ?: "Secure storage error", ex)
        }
    }

    @PluginMethod
    fun removeSecret(call: PluginCall) {
        val key = call.getString("key") ?: return call.reject("key is required")
        try {
            // Removing a key that was never stored still resolves successfully.
            securePrefs(context).edit().remove(key).apply()
            call.resolve()
        } catch (ex: Exception) {
            call.reject(ex.message ?: "Secure storage error", ex)
        }
    }
}
