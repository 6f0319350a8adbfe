// A stand-in, not the product's server: a small working replacement of the live-scores API that
// ApiClient calls (bootstrap, feed, device registration), on the JDK's HTTP server on loopback.
// Its data (ok, app, apk, pins, updates) is a JSON file read again at every request, so editing
// the file while the app polls changes what the app sees.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

class LiveApiServer(private val data: File, port: Int = 0) {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

  // Registrations kept under their device_uuid.
  val devices = ConcurrentHashMap<String, JSONObject>()

  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/porq/live-sports-app/api/") { ex ->
      // A data file that can't be read, as while it is being edited, is the server's own fault.
      try { handle(ex) } catch (e: Exception) { send(ex, 500, error(e.toString())) } finally { ex.close() }
    }
  }

  fun start() = apply { server.start() }

  private fun handle(ex: HttpExchange) {
    if (ex.requestHeaders.getFirst("X-LSA-Key").isNullOrBlank()) return send(ex, 401, error("no key"))
    val d = JSONObject(data.readText())
    val route = ex.requestMethod + " " + ex.requestURI.path.removePrefix("/porq/live-sports-app/api")
    when (route) {
      "GET /bootstrap" -> send(ex, 200, JSONObject().put("ok", true).put("app", d.opt("app")).put("apk", d.opt("apk")))
      "GET /feed" -> {
        val since = Regex("since_update_id=(-?\\d+)").find(ex.requestURI.query.orEmpty())
          ?.groupValues?.get(1)?.toLong() ?: 0L
        val all = d.optJSONArray("updates") ?: JSONArray()
        val updates = JSONArray()
        for (i in 0 until all.length()) {
          if (all.getJSONObject(i).optLong("id") > since) updates.put(all.get(i))
        }
        send(ex, 200, JSONObject().put("ok", d.opt("ok")).put("pins", d.optJSONArray("pins") ?: JSONArray()).put("updates", updates))
      }
      "POST /device" -> {
        val body = JSONObject(ex.requestBody.readBytes().decodeToString())
        val uuid = body.optString("device_uuid")
        if (uuid.isBlank()) return send(ex, 400, error("device_uuid missing"))
        devices[uuid] = body
        send(ex, 200, JSONObject().put("ok", true))
      }
      else -> send(ex, 404, error("no route"))
    }
  }

  private fun error(msg: String) = JSONObject().put("ok", false).put("error", msg)

  private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.write(bytes)
  }
}
