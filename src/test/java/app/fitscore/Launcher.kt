package app.fitscore

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric and runs the lines of the file named by -Dcalls, printing one
 * line for each (see README). Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val host = Host()
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.map(::JSONObject).forEach { line ->
            println(
                when {
                    line.has("records") -> JSONObject().put("recordIds", JSONArray(host.insert(line.getJSONArray("records"))))
                    line.optBoolean("runDueWork") -> host.runDueWork()
                    else -> host.call(line)
                },
            )
        }
    }
}
