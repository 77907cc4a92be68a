// Stand-in for the app's API server (see ApiServer.kt): the calls of the chat, group members and raffle jobs.
package apiserver

import apiserver.ApiServer.ApiError
import apiserver.Routes.obj
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Maps request paths to handlers that read and change the groups table and users map held in the
 * call's state. A groupId that matches no group throws code 6, and the raffle routes also need the
 * group's raffle object (code 14). Removal parses a JSON id list: the owner may drop guides or
 * visitors, and a listed guide may drop visitors only.
 */
object MessageRoutes {

    private fun group(c: ApiServer.Call): JsonObject = c.state.table("groups").map { it.asJsonObject }
        .firstOrNull { it["groupId"].asString == c.str("groupId") } ?: throw ApiError(6, "该团不存在")

    private fun members(g: JsonObject, key: String) = (g[key] as? JsonArray) ?: JsonArray().also { g.add(key, it) }

    /** Removes the users whose ids the app sends in [field] (a JSON list) from the group's [key] list: guides by the owner, tourists by any of its guides. */
    private fun remove(c: ApiServer.Call, key: String, field: String) {
        val g = group(c)
        val me = c.user()["userId"]
        if (g["groupOwner"].asLong != me.asLong && (key == "guideMembers" || !members(g, "guideMembers").contains(me))) throw ApiError(7, "仅团主可操作")
        val ids = JsonParser().parse(c.str(field)).asJsonArray.map { it.asString.toLong() }
        members(g, key).removeAll { it.asLong in ids }
    }

    private fun raffle(c: ApiServer.Call) = group(c)["raffle"]?.asJsonObject ?: throw ApiError(14, "该团尚未发布抽奖活动")

    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
        "client/getUserInfo" to { c ->
            val u = c.state.users[c.long("userId")] ?: throw ApiError(2, "账号不存在")
            val type = u["userType"]?.asInt
            obj("userType" to type, (when (type) { 1 -> "visitorObj"; 3 -> "travelAgencyObj"; else -> "guideObj" }) to Routes.public(u))
        },
        "client/getUserChatGroupList" to { c ->
            val ids = JsonParser().parse(c.str("groupIds")).asJsonArray.map { it.asString }
            obj("groupList" to c.state.table("groups").filter { it.asJsonObject["groupId"].asString in ids })
        },
        "group/getGroupVisitorNotList" to { c ->
            val g = group(c)
            obj("visitorList" to members(g, "visitors").mapNotNull { c.state.users[it.asLong] }.filter { !it.has("password") }
                .map { obj("id" to it["userId"].asLong, "phone" to it["platformId"]?.asString, "groupId" to g["groupId"].asString, "userType" to 1) })
        },
        "guide/guideDelGroupGuide" to { c -> remove(c, "guideMembers", "guide"); null },
        "guide/guideDelGroupVisitor" to { c -> remove(c, "visitors", "visitor"); null },
        "client/getPrizeList" to { c ->
            val r = raffle(c)
            obj("luckDraw" to obj("groupId" to c.str("groupId"), "activityName" to r["activityName"].asString, "prizeList" to r["prize"]))
        },
        "guide/getLuckDrawLog" to { c ->
            val r = raffle(c)
            val draws = (r["draws"] as? JsonArray ?: JsonArray()).map { it.asJsonObject }
            val rows = members(group(c), "visitors").mapNotNull { c.state.users[it.asLong] }.map { u ->
                val d = draws.firstOrNull { it["userId"].asLong == u["userId"].asLong }
                val prize = r["prize"].asJsonArray.map { it.asJsonObject }.firstOrNull { d != null && it["prizeLv"].asInt == d["prizeLv"].asInt }
                obj("userId" to u["userId"].asLong, "groupId" to c.str("groupId"), "nickName" to u["nickName"]?.asString,
                    "telephone" to u["platformId"]?.asString, "icon" to u["icon"]?.asString, "isLuckDraw" to if (d != null) 1 else 0,
                    "prizeLv" to d?.get("prizeLv")?.asString, "prizeName" to (prize?.get("prizeName")?.asString ?: d?.let { "未中奖" }))
            }
            obj("LuckDrawLog" to rows.drop(c.int("startIndex")).let { if (c.int("num") > 0) it.take(c.int("num")) else it })
        }
    )
}
