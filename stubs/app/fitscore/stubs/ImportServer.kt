/*
 * Stand-in for the import API (a server): an HTTP server on the loopback address that checks the
 * bearer token and the chunk limits, keeps days by date and workouts by externalId (a later one
 * replaces an earlier one), answers with the counts it holds (GET: all it holds) and prints each import.
 */
package app.fitscore.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentSkipListMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ImportServer(port: Int, private val token: String) {

    val days = ConcurrentSkipListMap<String, JSONObject>()
    val workouts = ConcurrentSkipListMap<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://${server.address.hostString}:${server.address.port}/import"

    init {
        server.createContext("/") { exchange ->
            val (status, answer) = when {
                exchange.requestMethod == "GET" -> 200 to JSONObject().put("days", JSONArray(days.values))
                    .put("workouts", JSONArray(workouts.values))
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to JSONObject().put("error", "unauthorized")
                else -> import(exchange.requestBody.readBytes().decodeToString())
            }
            val bytes = answer.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun import(body: String): Pair<Int, JSONObject> = try {
        val chunk = JSONObject(body)
        chunk.getString("source")
        val newDays = chunk.getJSONArray("days").let { a -> List(a.length()) { a.getJSONObject(it) } }
        val newWorkouts = chunk.getJSONArray("workouts").let { a -> List(a.length()) { a.getJSONObject(it) } }
        require(newDays.size <= 400 && newWorkouts.size <= 500) { "more than 400 days or 500 workouts" }
        days.putAll(newDays.associateBy { it.getString("date") })
        workouts.putAll(newWorkouts.associateBy { it.getString("externalId") })
        println("import: ${newDays.size} days, ${newWorkouts.size} workouts; holding ${days.size} days, ${workouts.size} workouts")
        200 to JSONObject().put("days", days.size).put("workouts", workouts.size)
    } catch (ex: JSONException) {
        400 to JSONObject().put("error", ex.message)
    } catch (ex: IllegalArgumentException) {
        400 to JSONObject().put("error", ex.message)
    }

    fun stop() = server.stop(0)
}

/** Arguments: the port and the bearer token that the server accepts. */
fun main(args: Array<String>) {
    println("listening at " + ImportServer(args[0].toInt(), args[1]).url)
}
