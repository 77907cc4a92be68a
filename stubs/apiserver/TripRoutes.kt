// Stand-in for the app's API server (see ApiServer.kt): the calls of the trip jobs (a group's trip days, image trips, trip templates).
package apiserver

import apiserver.ApiServer.ApiError
import apiserver.Routes.obj
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object TripRoutes {

    private fun rows(c: ApiServer.Call, table: String) = c.state.table(table).map { it.asJsonObject }

    private fun json(c: ApiServer.Call, key: String) = JsonParser().parse(c.str(key))

    private fun travel(c: ApiServer.Call) = rows(c, "travels").firstOrNull { it["id"].asLong == c.long("travelId") } ?: throw ApiError(20, "行程不存在")

    private fun group(c: ApiServer.Call) = rows(c, "groups").firstOrNull { it["groupId"].asString == c.str("groupId") } ?: throw ApiError(6, "该团不存在")

    /** A day's parts as the app sends them (vehicles, scenicSpots with their sights, dinners, hotels), stored in the shape the app reads back. */
    private fun fill(t: JsonObject, c: ApiServer.Call) {
        t.add("vehicleInfo", json(c, "vehicles").asJsonArray.onEach { it.asJsonObject.addProperty("id", c.state.newId()) })
        t.add("scenicSpoInfo", JsonArray().apply {
            json(c, "scenicSpots").asJsonArray.map { it.asJsonObject }.forEach { s ->
                s.addProperty("id", c.state.newId())
                s.add("sightsInfo", (s.remove("sights") ?: JsonArray()).asJsonArray.onEach { it.asJsonObject.addProperty("id", c.state.newId()) })
                add(s)
            }
        })
        t.add("dinnerInfo", JsonArray().apply { add(json(c, "dinners")) })
        t.add("hotelInfo", JsonArray().apply { add(json(c, "hotels")) })
        t.addProperty("isFreeStyle", c.int("isFreeStyle"))
    }

    /** The group's day of [groupDate] and [travelType], made when it is not there yet. */
    private fun day(c: ApiServer.Call, groupDate: Long, travelType: Int): JsonObject {
        val g = group(c)
        return rows(c, "travels").firstOrNull { it["groupId"].asString == g["groupId"].asString && it["travelType"].asInt == travelType && it["groupDate"].asLong == groupDate }
            ?: obj("id" to c.state.newId(), "groupId" to g["groupId"].asString, "groupDate" to groupDate, "travelType" to travelType,
                "createTime" to System.currentTimeMillis() / 1000, "isFreeStyle" to 0).also { c.state.table("travels").add(it) }
    }

    /** A sight of the catalogue with its introduction and pictures (seed "sightsInfo"), under both names the app reads. */
    private fun sight(c: ApiServer.Call): JsonObject {
        val s = rows(c, "wxSight").firstOrNull { it["id"].asLong == c.long("sightsId") } ?: throw ApiError(21, "景点不存在")
        val more = rows(c, "sightsInfo").firstOrNull { it["id"].asLong == s["id"].asLong }
        val info = s.deepCopy().apply {
            addProperty("sightName", s["name"].asString)
            addProperty("description", more?.get("description")?.asString.orEmpty())
            addProperty("pics", more?.get("pics")?.asString ?: "[]")
        }
        return info.deepCopy().apply { add("sightsInfo", info) }
    }

    private fun template(c: ApiServer.Call) = rows(c, "tripTemplates").firstOrNull { it["id"].asLong == c.long("id") } ?: throw ApiError(22, "模板不存在")

    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
        "travel/createTravel" to { c ->
            val t = day(c, c.long("groupDate"), 0)
            fill(t, c)
            obj("travelId" to t["id"].asLong)
        },
        "travel/createImageTravel" to { c ->
            val t = day(c, group(c)["startTime"].asLong, 1)
            t.addProperty("travelImage", c.str("travelImage"))
            obj("travelId" to t["id"].asLong)
        },
        "travel/modTravelInfo" to { c ->
            val t = travel(c)
            if (c.int("travelType") == 1) t.addProperty("travelImage", c.str("travelImage")) else fill(t, c)
            obj("travelId" to t["id"].asLong)
        },
        "travel/getTravelListWithGroupId" to { c ->
            obj("travelList" to rows(c, "travels").filter { it["groupId"].asString == c.str("groupId") && it["travelType"].asInt == c.int("travelType") }
                .sortedBy { it["groupDate"].asLong })
        },
        "client/getSightsInfoWithSightsId" to { c -> sight(c) },
        "travel/addTravelMould" to { c ->
            val id = c.state.newId()
            val t = obj("id" to id, "mouldId" to id, "userId" to c.user()["userId"].asLong, "userType" to c.user()["userType"]?.asInt,
                "travelName" to c.str("travelName"), "label" to c.str("label"), "createTime" to System.currentTimeMillis() / 1000)
            fill(t, c)
            c.state.table("tripTemplates").add(t)
            null
        },
        "guide/getTravelMouldList" to { c ->
            val mine = rows(c, "tripTemplates").filter { it["userId"].asLong == c.user()["userId"].asLong }.reversed()
            obj("groupTravelList" to mine.drop(c.int("startIndex")).let { if (c.int("num") > 0) it.take(c.int("num")) else it })
        },
        "travel/getTravelMouldInfo" to { c -> obj("travelMouldInfo" to template(c)) }
    )
}
