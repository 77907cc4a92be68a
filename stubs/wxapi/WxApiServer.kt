// Stand-in for WeChat's sign-in web API (api.weixin.qq.com: sns/oauth2/access_token and sns/userinfo), the
// calls WxHelper makes with the code that the WeChat app hands back after the user agreed to sign in.
// The app reads its address from the setting guide.wx.url.
package wxapi

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class WxApiServer {
    /** WeChat users by openid: their nickname. */
    val users = HashMap<String, String>()
    private val codes = HashMap<String, String>()
    private val tokens = HashMap<String, String>()

    /** What the WeChat app does when [openid] agrees to sign in: a one-time code for the app. */
    fun authorize(openid: String, nickname: String): String {
        users[openid] = nickname
        return UUID.randomUUID().toString().also { codes[it] = openid }
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/sns/") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val body = synchronized(this@WxApiServer) {
                when (ex.requestURI.path) {
                    "/sns/oauth2/access_token" -> codes.remove(q["code"])?.let { openid ->
                        val token = UUID.randomUUID().toString().also { tokens[it] = openid }
                        mapOf("access_token" to token, "expires_in" to 7200, "openid" to openid, "scope" to "snsapi_userinfo")
                    } ?: mapOf("errcode" to 40029, "errmsg" to "invalid code")
                    "/sns/userinfo" -> tokens[q["access_token"]]?.takeIf { it == q["openid"] }?.let { mapOf("openid" to it, "nickname" to users[it]) }
                            ?: mapOf("errcode" to 40001, "errmsg" to "invalid credential")
                    else -> mapOf("errcode" to 404, "errmsg" to "no such call")
                }
            }
            val out = Gson().toJson(body).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start() = apply { server.start() }
}
