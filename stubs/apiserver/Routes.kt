// Stand-in for the app's API server (see ApiServer.kt): what each call of the app's ApiService does.
package apiserver

import apiserver.ApiServer.ApiError
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date

object Routes {

    /** Every call the stand-in serves: the start's below, each job area's in its own file. */
    fun all(): Map<String, (ApiServer.Call) -> Any?> =
        start + AccountRoutes.routes + HomeRoutes.routes + ProfileRoutes.routes + GuideRoutes.routes + GroupRoutes.routes

    fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) -> add(k, ApiServer.gson.toJsonTree(v)) }
    }

    fun today() = SimpleDateFormat("yyyy-MM-dd").format(Date())

    /** The signed-in user, without what only the server keeps. */
    fun public(user: JsonObject) = user.deepCopy().apply { remove("password") }

    private val start: Map<String, (ApiServer.Call) -> Any?> = mapOf(
        "client/getConfigData" to { c ->
            obj("configData" to c.state.table("configData").filter { it.asJsonObject["type"].asInt == c.int("type") })
        },
        "client/getVersion" to { c -> obj("version" to c.state.table("version")) },
        "account/login" to { c ->
            val user = c.state.userByPhone(c.str("platformId")) ?: throw ApiError(2, "账号不存在")
            if (c.form["loginType"] == "1" && user["password"]?.asString != c.form["password"]) throw ApiError(3, "密码错误")
            c.userId = user["userId"].asLong
            obj("userObj" to public(user), "guideObj" to public(user))
        },
        "client/logout" to { c -> c.state.sessions.values.removeIf { it == c.userId }; null },
        "client/sign" to { c ->
            val key = "${c.user()["userId"].asLong}/${today()}"
            if (!c.state.signs.add(key)) throw ApiError(5, "今日已签到")
            null
        }
    )
}
