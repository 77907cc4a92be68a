// Stand-in for Qiniu's upload host (the form upload the Qiniu SDK's UploadManager.put makes) and for the
// address the uploaded files are then read from. The app's uploads reach it through the setting
// guide.upload.host (host:port); it keeps each file in memory under its key and answers as Qiniu does.
package qiniuhost

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID

class UploadServer {
    /** The uploaded files by key; the avatar the API stand-in's users start with is there from the start. */
    val files = LinkedHashMap<String, ByteArray>().apply { put(AVATAR, File("src/main/res/mipmap-xhdpi/default_avatar_183_test.png").readBytes()) }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (status, out) = if (ex.requestMethod == "POST") {
                val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
                val parts = parts(ex.requestBody.readBytes(), boundary.toByteArray())
                val file = parts["file"]
                if (file == null || parts["token"]?.isNotEmpty() != true) 400 to Gson().toJson(mapOf("error" to "file or token missing")).toByteArray()
                else {
                    val key = parts["key"]?.let { String(it) } ?: "upload-${UUID.randomUUID()}"
                    synchronized(files) { files[key] = file }
                    val hash = MessageDigest.getInstance("SHA-1").digest(file).joinToString("") { "%02x".format(it) }
                    200 to Gson().toJson(mapOf("key" to key, "hash" to hash)).toByteArray()
                }
            } else synchronized(files) { files[ex.requestURI.path.removePrefix("/")] }?.let { 200 to it } ?: (404 to ByteArray(0))
            ex.responseHeaders.add("X-Reqid", UUID.randomUUID().toString())
            ex.responseHeaders.add("Content-Type", if (ex.requestMethod == "POST") "application/json" else "application/octet-stream")
            ex.sendResponseHeaders(status, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
    }

    /** The multipart form's fields by name. */
    private fun parts(body: ByteArray, boundary: ByteArray): Map<String, ByteArray> {
        val result = HashMap<String, ByteArray>()
        var start = indexOf(body, boundary, 0)
        while (start >= 0) {
            val next = indexOf(body, boundary, start + boundary.size)
            if (next < 0) break
            val part = body.copyOfRange(start + boundary.size + 2, next - 2)
            val split = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            val name = Regex("name=\"([^\"]*)\"").find(String(part, 0, split))?.groupValues?.get(1)
            if (name != null) result[name] = part.copyOfRange(split + 4, part.size)
            start = next
        }
        return result
    }

    private fun indexOf(data: ByteArray, find: ByteArray, from: Int): Int =
        (from..data.size - find.size).firstOrNull { i -> find.indices.all { data[i + it] == find[it] } } ?: -1

    /** host:port, the value of the setting guide.upload.host. */
    val host: String get() = "127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    companion object {
        const val AVATAR = "avatar.png"
    }
}
