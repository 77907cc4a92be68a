// Stand-in for the app's own HTTP API server (the host in Candy.serverUrl): serves the calls the app
// makes, on this machine, with its state in memory (seeded from stubs/apiserver/seed.json).
// Runs inside the test JVM (tests and the start runner) or as its own process (see README).
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class ApiServer(port: Int = 0, seed: File = File(System.getProperty("guide.api.seed", "stubs/apiserver/seed.json"))) {

    /** A failed call: the app's envelope carries [err] and [msg]. */
    class ApiError(val err: Int, val msg: String) : Exception(msg)

    /** One request: its form fields and the signed-in user, if any. */
    class Call(val path: String, val form: Map<String, String>, val state: State, var userId: Long?) {
        fun str(key: String) = form[key] ?: throw ApiError(1, "missing $key")
        fun int(key: String) = str(key).toInt()
        fun long(key: String) = str(key).toLong()
        fun user(): JsonObject = userId?.let { state.users[it] } ?: throw ApiError(ERR_EXPIRED_SESSION, "not signed in")
    }

    private val seedText = seed.readText()

    var state = State(JsonParser().parse(seedText).asJsonObject)
        private set

    /** Back to the seed data, signed-out; for tests that each start from the same data. */
    fun reset() = synchronized(this) { state = State(JsonParser().parse(seedText).asJsonObject) }
    private val routes = Routes.all()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { handle(it) }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/index.php/"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.substringAfter("/index.php/")
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val form = (listOfNotNull(ex.requestURI.rawQuery, body.takeIf { it.isNotEmpty() }))
            .flatMap { it.split("&") }.filter { it.contains("=") }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val session = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("$SESSION=") }?.substringAfter("=")
        val state = state
        val call = Call(path, form, state, synchronized(state) { state.sessions[session] })
        val envelope = JsonObject()
        try {
            val route = routes[path] ?: throw ApiError(404, "no such call: $path")
            val data = synchronized(state) { route(call) }
            envelope.addProperty("err", 0)
            envelope.addProperty("errMsg", "ok")
            envelope.add("data", gson.toJsonTree(data ?: JsonObject()))
        } catch (e: ApiError) {
            envelope.addProperty("err", e.err)
            envelope.addProperty("errMsg", e.msg)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            envelope.addProperty("err", 500)
            envelope.addProperty("errMsg", e.toString())
        }
        if (call.userId != null && session == null || call.userId != null && state.sessions[session] != call.userId) {
            val sid = synchronized(state) { state.openSession(call.userId!!) }
            ex.responseHeaders.add("Set-Cookie", "$SESSION=$sid; Path=/")
        }
        val out = envelope.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    companion object {
        const val ERR_EXPIRED_SESSION = 401
        const val SESSION = "sid"
        val gson = Gson()

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer(args.firstOrNull()?.toInt() ?: 8090).start()
            println("API stand-in at ${server.url}")
        }
    }
}
