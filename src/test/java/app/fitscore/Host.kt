/*
 * Builds a device-like setting under Robolectric and drives the app as the web page and the user
 * would. The constructor installs the WebView, keystore and Health Connect shadows, resets their
 * static state and starts MainActivity with a test WorkManager. call posts Capacitor messages and
 * polls the WebView for the matching answer, answering any permission screen on the way. grant,
 * insert and runDueWork reach past the page to set permissions, store records and fire scheduled
 * work.
 */
package app.fitscore

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.aidl.IHealthConnectService
import android.os.Looper
import android.webkit.WebView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import app.fitscore.stubs.AndroidKeyStoreProvider
import app.fitscore.stubs.ShadowHealthConnectManager
import app.fitscore.stubs.ShadowSdkExtensions
import app.fitscore.stubs.ShadowServiceWorkerController
import com.getcapacitor.MessageHandler
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** The host's part for the launcher and the tests: the stand-ins, the app's start and the web page's side. */
class Host(healthConnect: Boolean = true) {

    val activity: MainActivity
    private val webView: WebView
    /**
     * Numbers the callbackIds, so each call waits for its own answer.
     */
    private var calls = 0

    init {
        // These go in before the activity starts, since its bridge creates the WebView and the
        // encrypted store needs an "AndroidKeyStore" provider.
        ShadowServiceWorkerController.installWebView()
        AndroidKeyStoreProvider.install()
        val service = IHealthConnectService::class.java
        // A null-proxy binder registered as "healthconnect" lets the platform service be looked
        // up. The availability flag decides whether that lookup succeeds, which is how
        // Host(healthConnect = false) hides Health Connect.
        ShadowServiceManager.addBinderService("healthconnect", service, ReflectionHelpers.createNullProxy(service))
        ShadowServiceManager.setServiceAvailability("healthconnect", healthConnect)
        // Both states live in companion objects and outlast a Host, so each new Host empties the
        // records and restores version 13.
        ShadowHealthConnectManager.stored.clear()
        ShadowSdkExtensions.version = 13
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.bridge.webView
    }

    /** Posts a plugin call as the web page does; a permission screen it opens grants the line's "grant". */
    fun call(line: JSONObject): JSONObject {
        val id = "call${++calls}"
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler)
            .postMessage(JSONObject(line.toString()).put("callbackId", id).put("type", "message").toString())
        // Polls for up to 30 s; if no answer comes, the check below throws IllegalStateException
        // naming the line.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // Runs the tasks posted to the main looper before looking for an answer.
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
            // The bridge answers by evaluating JavaScript that passes a JSON object. The object is
            // cut out between the first '(' and the final ')'. Matching on this call's id keeps an
            // earlier answer from being taken.
            if (js.contains("\"callbackId\":\"$id\"")) return JSONObject(js.substringAfter('(').removeSuffix(")"))
            shadowOf(activity).nextStartedActivityForResult?.let { screen ->
                val asked = screen.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
                val listed = line.optJSONArray("grant")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
                grant(listed.filter { it in asked })
                // 0 is PackageManager.PERMISSION_GRANTED. For example, a screen asking for READS
                // plus background and history, with grant READS, gives four 0s and two
                // PERMISSION_DENIED.
                val results = IntArray(asked.size) { if (asked[it] in listed) 0 else PackageManager.PERMISSION_DENIED }
                val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
                shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, answer)
            }
            check(System.currentTimeMillis() < deadline) { "no answer to $line" }
            // The sleep gives the plugin's background threads time to work before the next poll.
            Thread.sleep(5)
        }
    }

    /** Runs the scheduled work as if its period had passed and its constraints were met; gives each work's state. */
    fun runDueWork(): JSONArray {
        val manager = WorkManager.getInstance(activity)
        val driver = WorkManagerTestInitHelper.getTestDriver(activity)!!
        val all = WorkQuery.fromStates(*WorkInfo.State.values())
        manager.getWorkInfos(all).get().filter { it.state == WorkInfo.State.ENQUEUED }.forEach {
            driver.setPeriodDelayMet(it.id)
            driver.setAllConstraintsMet(it.id)
        }
        // Waits until nothing is RUNNING, so each answer reflects work that has finished its
        // attempt.
        while (manager.getWorkInfos(all).get().any { it.state == WorkInfo.State.RUNNING }) Thread.sleep(5)
        return JSONArray(manager.getWorkInfos(all).get().map { JSONObject().put("id", it.id).put("state", it.state).put("runAttemptCount", it.runAttemptCount) })
    }

    /** Grants Health Connect permissions as the permission screen does, keeping earlier grants. */
    fun grant(permissions: Collection<String>) {
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        // Flags default to a zeroed array when none are set yet. OR-ing the granted bit keeps
        // earlier grants, and a permission the manifest does not request is never granted.
        val flags = info.requestedPermissionsFlags ?: IntArray(info.requestedPermissions!!.size)
        info.requestedPermissionsFlags = IntArray(flags.size) {
            if (info.requestedPermissions!![it] in permissions) flags[it] or PackageInfo.REQUESTED_PERMISSION_GRANTED else flags[it]
        }
    }

    /** Puts records into Health Connect as another app would, and returns their ids. */
    fun insert(records: JSONArray): List<String> = runBlocking {
        val list = List(records.length()) { i ->
            val r = records.getJSONObject(i)
            val (start, end) = listOf("start", "end").map { Instant.parse(r.getString(it)) }
            // The offsets come from the system zone at each instant, so start and end carry the
            // offset in force at that moment.
            val (startOffset, endOffset) = listOf(start, end).map { ZoneId.systemDefault().rules.getOffset(it) }
            val meta = Metadata.manualEntry()
            when (r.getString("type")) {
                "Steps" -> StepsRecord(start, startOffset, end, endOffset, r.getLong("count"), meta)
                "Distance" -> DistanceRecord(start, startOffset, end, endOffset, Length.meters(r.getDouble("meters")), meta)
                "ActiveCaloriesBurned" ->
                    ActiveCaloriesBurnedRecord(start, startOffset, end, endOffset, Energy.kilocalories(r.getDouble("kcal")), meta)
                "ExerciseSession" ->
                    ExerciseSessionRecord(start, startOffset, end, endOffset, meta, r.getInt("exerciseType"), exerciseRoute = null)
                else -> throw IllegalArgumentException("unknown record type in $r")
            }
        }
        // The ids come back in the order of the records, which lets tests index them like the
        // input.
        HealthConnectClient.getOrCreate(activity).insertRecords(list).recordIdsList
    }
}
