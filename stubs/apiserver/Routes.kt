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
        start + AccountRoutes.routes + HomeRoutes.routes + ProfileRoutes.routes + GuideRoutes.routes + GroupRoutes.routes + MessageRoutes.routes + TripRoutes.routes + QaRoutes.routes

    fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (k, v) -> add(k, ApiServer.gson.toJsonTree(v)) }
    }

    /** The rows the list calls ask for with their startIndex and num fields. */
    fun page(rows: List<Any>, c: ApiServer.Call) = rows.drop(c.form["startIndex"]?.toInt() ?: 0).take(c.form["num"]?.toInt() ?: rows.size)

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
            if (c.form["loginType"] == "2") AccountRoutes.checkCode(c.str("platformId"), c.form["smsCode"], 2)
            c.userId = user["userId"].asLong
            obj("userObj" to public(user), "guideObj" to public(user))
        },
        "client/logout" to { c -> c.state.sessions.values.removeIf { it == c.userId }; c.userId = null; null },
        "client/getGroupListWithGuideId" to { c ->
            // type: 1 not started, 2 in progress, 3 finished (times in seconds)
            val now = System.currentTimeMillis() / 1000
            val guide = c.str("guideId")
            val groups = c.state.table("groups").map { it.asJsonObject }.filter { g ->
                (g["groupOwner"]?.asString == guide || g["guides"]?.asString.orEmpty().split(",").contains(guide)) && when (c.int("type")) {
                    1 -> g["startTime"].asLong > now
                    2 -> g["startTime"].asLong <= now && g["endTime"].asLong >= now
                    else -> g["endTime"].asLong < now
                }
            }
            obj("groupList" to page(groups, c), "count" to groups.size)
        },
        "position/getPositionTime" to { c -> obj("positions" to c.state.table("positionConst")) },
        "client/getUploadToken" to { c ->
            // a Qiniu upload token (key:sign:policy) for the upload host the setting guide.upload.host names
            val policy = obj("scope" to "guide-${c.user()["userId"].asLong}", "deadline" to System.currentTimeMillis() / 1000 + 3600).toString()
            val encoded = java.util.Base64.getUrlEncoder().encodeToString(policy.toByteArray())
            obj("token" to "guide:${java.util.UUID.randomUUID()}:$encoded", "site" to System.getProperty("guide.upload.host", "127.0.0.1"))
        },
        "client/sign" to { c ->
            val key = "${c.user()["userId"].asLong}/${today()}"
            if (!c.state.signs.add(key)) throw ApiError(5, "今日已签到")
            null
        }
    )
}
