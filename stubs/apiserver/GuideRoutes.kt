// Stand-in for the app's API server (see ApiServer.kt): the calls of the guides, schedules, trips and Q&A jobs.
package apiserver

import apiserver.ApiServer.ApiError
import apiserver.Routes.obj
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object GuideRoutes {

    /** The guide's free (type 1) and busy (type 2) periods, times in seconds. */
    private fun arranges(c: ApiServer.Call) = c.state.table("guideArrange").map { it.asJsonObject }

    private fun byUser(c: ApiServer.Call) = arranges(c).filter { it["userId"].asLong == c.long("userId") }
        .sortedByDescending { it["createTime"].asLong }

    private fun page(c: ApiServer.Call, rows: List<JsonObject>) = rows.drop(c.int("startIndex")).take(c.int("num"))

    private fun addArrange(c: ApiServer.Call, type: Int, isTelephone: Int) = c.state.table("guideArrange").add(JsonObject().apply {
        addProperty("id", c.state.newId())
        addProperty("userId", c.user()["userId"].asLong)
        addProperty("type", type)
        addProperty("startTime", c.long("startTime"))
        addProperty("endTime", c.long("endTime"))
        addProperty("isTelephone", isTelephone)
        addProperty("remarks", c.str("remarks"))
        addProperty("createTime", System.currentTimeMillis() / 1000)
    })

    private fun arrange(c: ApiServer.Call) = arranges(c).firstOrNull { it["id"].asLong == c.long("id") } ?: throw ApiError(6, "日程不存在")

    /** A user's 桔瓣 (Q&A currency), kept on the account. */
    private fun money(user: JsonObject) = user["orangeMoney"]?.asInt ?: 0

    private fun mine(c: ApiServer.Call, table: String) = c.state.table(table).map { it.asJsonObject }.filter { it["userId"].asLong == c.user()["userId"].asLong }

    private fun rows(c: ApiServer.Call, table: String) = c.state.table(table).map { it.asJsonObject }

    private fun named(c: ApiServer.Call, table: String) = rows(c, table).filter { it["name"].asString.contains(c.form["keyword"].orEmpty()) }

    private fun withSightsNum(c: ApiServer.Call, rows: List<JsonObject>, key: String) = rows.map { row ->
        row.deepCopy().apply { addProperty("sightsNum", rows(c, "wxSight").count { it[key].asLong == row["id"].asLong }) }
    }

    /** The signed-in guide's chosen sights ({userId, sightId, lv}) joined with the sight catalogue. */
    private fun mySights(c: ApiServer.Call) = mine(c, "guideSight").map { mine ->
        rows(c, "wxSight").first { it["id"].asLong == mine["sightId"].asLong }.deepCopy().apply {
            addProperty("sightName", this["name"].asString)
            addProperty("lv", mine["lv"].asInt)
            addProperty("sightsLv", mine["lv"].asInt)
        }
    }

    private fun setSight(c: ApiServer.Call, lv: Int?) {
        val uid = c.user()["userId"].asLong
        val table = c.state.table("guideSight")
        table.firstOrNull { it.asJsonObject["userId"].asLong == uid && it.asJsonObject["sightId"].asLong == c.long("sightId") }?.let { table.remove(it) }
        if (lv != null) table.add(Routes.obj("userId" to uid, "sightId" to c.long("sightId"), "lv" to lv))
    }

    private fun follows(c: ApiServer.Call, guideId: Long) = c.userId?.let { me ->
        c.state.table("focus").any { it.asJsonObject["userId"].asLong == me && it.asJsonObject["focusId"].asLong == guideId }
    } ?: false

    /** Evaluations of the guide named by [key], newest first, paged; the list under [listName] plus the total. */
    private fun evaluations(c: ApiServer.Call, table: String, key: String, listName: String): JsonObject {
        val all = rows(c, table).filter { it["guideId"].asLong == c.long(key) }.sortedByDescending { it["createTime"].asLong }
        return obj(listName to page(c, all), "count" to all.size)
    }

    /** The catalogue's sights, each with its description from "sightsInfo" (the app takes it as the destination's notice). */
    private fun sights(c: ApiServer.Call) = rows(c, "wxSight").map { s ->
        s.deepCopy().apply { addProperty("description", rows(c, "sightsInfo").firstOrNull { it["id"].asLong == s["id"].asLong }?.get("description")?.asString ?: s["description"]?.asString.orEmpty()) }
    }

    /** Cities whose name or pinyin holds the keyword. */
    private fun citiesNamed(c: ApiServer.Call) = rows(c, "city").filter { city ->
        listOf("name", "namePinyin", "namePy").any { city[it]?.asString?.contains(c.str("keyword"), true) == true }
    }

    /** Guides whose real or nick name holds [keyword]. */
    private fun guidesNamed(c: ApiServer.Call, keyword: String) = c.state.users.values.filter { u ->
        u["userType"]?.asInt == 2 && listOf("realName", "nickName").any { u[it]?.asString?.contains(keyword) == true }
    }

    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
        "client/getGrade" to { c -> obj("grades" to c.state.table("grade")) },
        "client/getTourTime" to { c -> obj("tourTime" to c.state.table("tourTime")) },
        "client/getCityList" to { c -> obj("cityList" to c.state.table("city")) },
        "client/getCityListWithKeyword" to { c -> obj("cityList" to citiesNamed(c)) },
        "client/getSightsListWithKeyword" to { c ->
            obj("citySightsList" to obj("cityList" to citiesNamed(c), "sightsList" to sights(c).filter { it["name"].asString.contains(c.str("keyword")) }))
        },
        "client/getSightsListWithCityId" to { c -> obj("sightList" to sights(c).filter { it["cityId"].asLong == c.long("cityId") }) },
        "speech/customizeSights/createSights" to { c ->
            val id = c.state.newId()
            val provinceId = rows(c, "wxCity").firstOrNull { it["id"].asLong == c.long("cityId") }?.get("provinceId")?.asLong ?: 0L
            c.state.table("wxSight").add(obj("id" to id, "name" to c.str("sightName"), "cityId" to c.long("cityId"), "cityName" to c.str("cityName"),
                "provinceId" to provinceId, "pics" to c.str("sightImage"), "description" to c.str("description"),
                "longitude" to c.str("longitude"), "latitude" to c.str("latitude"), "userId" to c.user()["userId"].asLong))
            obj("sightsObj" to obj("sightId" to id, "sightName" to c.str("sightName"), "cityName" to c.str("cityName"), "pics" to c.str("sightImage")))
        },
        "client/getHotelList" to { c -> obj("hotelList" to page(c, rows(c, "hotel").filter { it["hotelName"].asString.contains(c.str("hotelName")) })) },
        "guide/modGuideObj" to { c ->
            val user = c.user()
            JsonParser().parse(c.str("modData")).asJsonObject.entrySet().forEach { (key, value) ->
                val text = value.asString
                when {
                    key == "familiar" -> JsonParser().parse(text).asJsonObject.let { f ->
                        user.addProperty("familiarType", f["familiarType"].asInt)
                        user.add("familiar", JsonArray().apply { f["cityName"].asJsonArray.forEach { add(obj("cityName" to it.asString)) } })
                    }
                    text.toLongOrNull() != null -> user.addProperty(key, text.toLong())
                    else -> user.addProperty(key, text)
                }
            }
            null
        },
        "client/getSearchKeyword" to { c ->
            obj("keywordList" to guidesNamed(c, c.str("keyword")).map { obj("keyword" to (it["realName"] ?: it["nickName"]).asString) })
        },
        "client/getGuideList" to { c ->
            val asked = c.form.filterValues { it.isNotEmpty() }
            val all = guidesNamed(c, c.form["keyword"].orEmpty()).filter { u ->
                fun has(key: String, field: String = key) = asked[key]?.let { u[field]?.asString == it } ?: true
                val free = asked["freeStartTime"]?.let { start ->
                    arranges(c).any { it["userId"].asLong == u["userId"].asLong && it["type"].asInt == 1 &&
                        it["startTime"].asLong <= start.toLong() && it["endTime"].asLong >= asked.getValue("freeEndTime").toLong() }
                } ?: true
                val region = asked["region"]?.let { JsonParser().parse(it).asJsonArray.map { r -> r.asString }.contains(u["location"]?.asString) } ?: true
                val car = when (asked["isCarStatus"]) { "1" -> u["carStatus"]?.asInt == 4; "2" -> u["carStatus"]?.asInt != 4; else -> true }
                has("gender") && has("grade", "lv") && has("tourTime") && free && region && car
            }
                .map { u -> Routes.public(u).apply { addProperty("isFocus", if (follows(c, u["userId"].asLong)) "1" else "0") } }
            obj("guideList" to page(c, all), "count" to all.size)
        },
        "client/getGuideInfo" to { c ->
            val guide = c.state.users[c.long("userId")] ?: throw ApiError(2, "账号不存在")
            obj("userObj" to Routes.public(guide), "guideObj" to Routes.public(guide).apply { addProperty("isFocus", if (follows(c, c.long("userId"))) "1" else "0") })
        },
        "client/focusOP" to { c ->
            val me = c.user()["userId"].asLong
            val guideId = c.long("guideId")
            val table = c.state.table("focus")
            if (c.int("OPType") == 1) {
                if (!follows(c, guideId)) {
                    table.add(obj("userId" to me, "focusId" to guideId, "createTime" to System.currentTimeMillis() / 1000))
                    ProfileRoutes.notify(c.state, guideId, "focus", obj("userObj" to Routes.public(c.user())))
                }
            } else {
                table.firstOrNull { it.asJsonObject["userId"].asLong == me && it.asJsonObject["focusId"].asLong == guideId }?.let { table.remove(it) }
            }
            null
        },
        "evaluation/getGuideEvaluationListNew" to { c -> evaluations(c, "touristEvaluation", "guideId", "evaluation") },
        "evaluation/getEvaOrderOrWxListNew" to { c -> evaluations(c, "taEvaluation", "userId", "evaluationList") },
        "client/getWxProvinceList" to { c -> obj("provinceList" to page(c, withSightsNum(c, named(c, "wxProvince"), "provinceId"))) },
        "client/getWxCityList" to { c ->
            obj("cityList" to page(c, withSightsNum(c, named(c, "wxCity").filter { it["provinceId"].asLong == c.long("provinceId") }, "cityId")))
        },
        "client/getWxSightList" to { c ->
            val mine = mySights(c).associate { it["id"].asLong to it["lv"].asInt }
            val all = named(c, "wxSight").filter { it["cityId"].asLong == c.long("cityId") }
                .map { s -> s.deepCopy().apply { addProperty("sightsLv", mine[s["id"].asLong] ?: 0) } }
            obj("sightList" to page(c, all), "count" to all.size)
        },
        "guide/getSelectSightList" to { c -> obj("sightList" to mySights(c).filter { it["cityId"].asLong == c.long("cityId") }) },
        "guide/addGuideSight" to { c -> setSight(c, c.int("lv")); null },
        "guide/modGuideSight" to { c -> setSight(c, c.int("lv")); null },
        "guide/delGuideSight" to { c -> setSight(c, null); null },
        "guide/getGuideSightList" to { c ->
            val sights = mySights(c)
            val cities = rows(c, "wxCity").filter { city -> sights.any { it["cityId"].asLong == city["id"].asLong } }
            val provinces = rows(c, "wxProvince").filter { p -> cities.any { it["provinceId"].asLong == p["id"].asLong } }
            obj("citySightList" to obj("sightList" to sights,
                "cityList" to cities.map { city -> city.deepCopy().apply { addProperty("cityName", this["name"].asString); addProperty("cityNum", sights.count { it["cityId"].asLong == city["id"].asLong }) } },
                "provinceList" to provinces.map { it.deepCopy().apply { addProperty("provinceName", this["name"].asString) } }))
        },
        "client/getGuideRecordInfo" to { c ->
            val user = c.state.users[c.long("userId")] ?: throw ApiError(2, "账号不存在")
            obj("userInfo" to Routes.public(user).apply { addProperty("orangeMoney", money(user)) })
        },
        "guide/guideJoinQuestion" to { c ->
            val user = c.user()
            if (!c.state.signs.add("question/${user["userId"].asLong}/${Routes.today()}")) throw ApiError(5, "今日已签到")
            user.addProperty("orangeMoney", money(user) + 20)
            null
        },
        "guide/guideIntegralExchangeOrangeMoney" to { c ->
            val user = c.user()
            val n = c.int("orangeMoney")
            val integral = user["integral"]?.asString?.toFloat()?.toInt() ?: 0
            if (n <= 0 || n > integral) throw ApiError(8, "积分不足")
            user.addProperty("integral", (integral - n).toString())
            user.addProperty("orangeMoney", money(user) + n)
            null
        },
        "message/getAnswerMessageList" to { c ->
            obj("messageList" to obj("arenaSystemMessageList" to mine(c, "qaSysMessage"), "arenaMessageList" to mine(c, "qaArenaMessage")))
        },
        "guide/getAnswerUserPrizeList" to { c -> obj("answerUserPrizeList" to page(c, mine(c, "qaUserPrize"))) },
        "answer/getHomeList" to { c ->
            val now = System.currentTimeMillis() / 1000
            val activities = c.state.table("qaActivity").map { it.asJsonObject }.filter { it["endTime"].asLong > now }
            obj("arenaArr" to obj("arenaNum" to c.state.table("qaArena").count { it.asJsonObject["isEnd"].asInt == 0 }),
                "themeActivityList" to obj("activityNum" to activities.count { it["type"].asInt == 2 }),
                "oneActivityList" to activities.filter { it["type"].asInt == 1 },
                "trainList" to obj("answerConfig" to c.state.table("qaConfig").firstOrNull()))
        },
        "guide/setGuideArrangeFreeTime" to { c -> addArrange(c, 1, c.int("isTelephone")); null },
        "guide/setGuideArrangeBusynessTime" to { c -> addArrange(c, 2, 0); null },
        "client/getGuideArrangeTime" to { c -> obj("guideArrangeList" to obj("guideArrange" to page(c, byUser(c)))) },
        "client/getGuideArrangeTimeDynamic" to { c -> obj("guideArrangeList" to page(c, byUser(c))) },
        "client/getGuideArrangeTimeCalender" to { c ->
            obj("guideArrangeList" to page(c, byUser(c).filter { it["startTime"].asLong < c.long("endTime") && it["endTime"].asLong >= c.long("startTime") }))
        },
        "client/getGuideArrangeTimeInfo" to { c -> obj("guideArrangeInfo" to arrange(c)) },
        "client/wxShareBegGroup" to { c ->
            c.user()
            arrange(c).apply { addProperty("shareNum", (get("shareNum")?.asInt ?: 0) + 1) }
            null
        },
        "client/delGuideArrangeTime" to { c ->
            val row = arrange(c)
            if (row["userId"].asLong != c.user()["userId"].asLong) throw ApiError(7, "无权删除")
            c.state.table("guideArrange").remove(row)
            null
        }
    )
}
