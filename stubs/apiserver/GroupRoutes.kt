// Stand-in for the app's API server (see ApiServer.kt): the calls of the groups and live commentary jobs.
package apiserver

import apiserver.ApiServer.ApiError
import apiserver.Routes.obj
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object GroupRoutes {

    private fun group(c: ApiServer.Call): JsonObject = c.state.table("groups").map { it.asJsonObject }
        .firstOrNull { it["groupId"].asString == c.str("groupId") } ?: throw ApiError(6, "该团不存在")

    private fun owned(c: ApiServer.Call) = group(c).also {
        if (it["groupOwner"].asLong != c.user()["userId"].asLong) throw ApiError(7, "仅团主可操作")
    }

    /** The group's fields as the app sends them on create and edit. */
    private fun fill(g: JsonObject, c: ApiServer.Call) {
        listOf("groupIcon", "groupName", "startLocation", "endLocation", "contacts", "guides").forEach { g.addProperty(it, c.str(it)) }
        g.addProperty("meetingTime", c.long("meetingTime"))
        g.add("groupNotice", obj("destinationInfo" to c.str("destinationInfo"), "carryInfo" to c.str("carryInfo")))
    }

    private fun members(g: JsonObject, key: String) = (g[key] as? JsonArray) ?: JsonArray().also { g.add(key, it) }

    private fun users(c: ApiServer.Call, key: String) = members(group(c), key).mapNotNull { c.state.users[it.asLong]?.let(Routes::public) }

    /** Adds the phones in "invites" (one, or a JSON list) to the group; a phone with no account gets one of [userType]. */
    private fun invite(c: ApiServer.Call, key: String, userType: Int) {
        val g = group(c)
        val value = c.str("invites")
        val phones = if (value.startsWith("[")) JsonParser().parse(value).asJsonArray.map { it.asString } else listOf(value)
        phones.map { it.trim() }.filter { it.isNotEmpty() }.forEach { phone ->
            val u = c.state.userByPhone(phone) ?: c.state.addUser(obj("platformId" to phone, "nickName" to phone, "userType" to userType))
            if (!members(g, key).contains(u["userId"])) members(g, key).add(u["userId"])
        }
    }

    private fun vote(c: ApiServer.Call): JsonObject = c.state.table("votes").map { it.asJsonObject }
        .firstOrNull { it["id"].asLong == c.long("voteId") } ?: throw ApiError(11, "投票不存在")

    /** The vote with each option's count and isVote 1 once every target has voted. */
    private fun voteView(v: JsonObject) = v.deepCopy().apply {
        val ballots = v["ballots"].asJsonArray.map { it.asJsonObject }
        this["option"].asJsonArray.forEach { o -> o.asJsonObject.addProperty("num", ballots.count { it["optionId"].asLong == o.asJsonObject["id"].asLong }) }
        addProperty("isVote", if (v["user"].asJsonArray.all { u -> ballots.any { it["userId"].asString == u.asString } }) 1 else 0)
    }

    private fun voter(c: ApiServer.Call, v: JsonObject, userId: Long, isVote: Int) = c.state.users[userId].let { u ->
        obj("id" to v["id"].asLong, "userId" to userId, "userType" to u?.get("userType")?.asInt, "isVote" to isVote,
            "nickName" to u?.get("nickName")?.asString, "icon" to u?.get("icon")?.asString)
    }

    /** An evaluation of the signed-in guide, by [key]. */
    private fun evaluation(c: ApiServer.Call, table: String, key: String) = c.state.table(table).map { it.asJsonObject }
        .firstOrNull { it[key].asLong == c.long("id") && it["guideId"].asLong == c.user()["userId"].asLong } ?: throw ApiError(13, "评价不存在")

    private fun notice(c: ApiServer.Call): JsonObject = c.state.table("notices").map { it.asJsonObject }
        .firstOrNull { it["id"].asLong == c.long("id") } ?: throw ApiError(10, "通知不存在")

    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
        "guide/createGroup" to { c ->
            val g = c.form["groupId"]?.let { group(c) } ?: JsonObject().also {
                val id = c.state.newId()
                it.addProperty("groupId", id.toString())
                it.addProperty("identificationCode", (id % 1000000).toString().padStart(6, '0'))
                it.addProperty("groupOwner", c.user()["userId"].asLong)
                it.addProperty("createTime", System.currentTimeMillis() / 1000)
                c.state.table("groups").add(it)
            }
            fill(g, c)
            g.addProperty("startTime", c.long("startTime"))
            g.addProperty("endTime", c.long("endTime"))
            g.addProperty("travelType", c.int("travelType"))
            obj("groupObj" to g)
        },
        "group/modGroupInfo" to { c -> val g = group(c); fill(g, c); obj("groupObj" to g) },
        "group/getThisMonthGroupTime" to { c ->
            val from = java.util.Calendar.getInstance().apply { timeInMillis = c.long("month") * 1000 }
            val to = (from.clone() as java.util.Calendar).apply { add(java.util.Calendar.MONTH, 1) }
            obj("groupTimeArr" to c.state.table("groups").map { it.asJsonObject }.filter {
                (it["groupOwner"] == c.user()["userId"] || members(it, "guideMembers").contains(c.user()["userId"])) &&
                    it["startTime"].asLong < to.timeInMillis / 1000 && it["endTime"].asLong >= from.timeInMillis / 1000
            }.sortedBy { it["startTime"].asLong })
        },
        "group/getGroupInfo" to { c -> obj("groupInfo" to group(c)) },
        "group/delGroup" to { c -> c.state.table("groups").remove(owned(c)); null },
        "group/guideEndGroup" to { c ->
            val g = group(c)
            g.addProperty("endTime", minOf(g["endTime"].asLong, System.currentTimeMillis() / 1000 - 1))
            null
        },
        "guide/transferGroup" to { c ->
            val g = owned(c)
            val to = c.state.userByPhone(c.str("platformId")) ?: throw ApiError(8, "该导游尚未注册")
            val transfer = obj("id" to c.state.newId(), "guideId" to g["groupOwner"].asLong, "groupId" to g["groupId"].asString, "status" to 0,
                "toUserId" to to["userId"].asLong, "userObj" to Routes.public(c.user()), "userNewObj" to Routes.public(to))
            c.state.table("groupTransfers").add(transfer)
            // the receiving guide's group-update notice holds the same transfer, so its answer shows there too
            ProfileRoutes.notify(c.state, to["userId"].asLong, "groupUpdate", obj("messageType" to 3, "groupId" to g["groupId"].asString,
                "groupName" to g["groupName"]?.asString, "groupGuideIcon" to g["groupIcon"]?.asString).apply { add("transfer", transfer) })
            null
        },
        "guide/guideAgreeOrRefuseTransfer" to { c ->
            val t = c.state.table("groupTransfers").map { it.asJsonObject }
                .firstOrNull { it["id"].asLong == c.long("transferId") && it["toUserId"].asLong == c.user()["userId"].asLong } ?: throw ApiError(18, "转团申请不存在")
            if (t["status"].asInt != 0) throw ApiError(19, "申请已处理")
            val g = c.state.table("groups").map { it.asJsonObject }.firstOrNull { it["groupId"].asString == t["groupId"].asString } ?: throw ApiError(6, "该团不存在")
            t.addProperty("status", c.int("type"))
            if (c.int("type") == 1) g.addProperty("groupOwner", t["toUserId"].asLong)
            null
        },
        "client/getGuideFreeTime" to { c ->
            // No weekday is kept off; the days taken are the guide's groups and busy periods (type 2) of the schedule.
            val guide = c.long("guideId")
            val groups = c.state.table("groups").map { it.asJsonObject }
                .filter { it["groupOwner"].asLong == guide || members(it, "guideMembers").any { m -> m.asLong == guide } }
            val busy = c.state.table("guideArrange").map { it.asJsonObject }.filter { it["userId"].asLong == guide && it["type"].asInt == 2 }
                .map { obj("groupId" to "arrange${it["id"].asLong}", "groupName" to "忙碌", "startTime" to it["startTime"].asLong, "endTime" to it["endTime"].asLong) }
            obj("freeTime" to "1234567", "groupTimeArr" to groups + busy)
        },
        "guide/inviteGuide" to { c -> invite(c, "guideMembers", 2); null },
        "guide/inviteVisitor" to { c -> invite(c, "visitors", 1); null },
        "group/getGroupVisitorList" to { c -> obj("visitorList" to users(c, "visitors")) },
        "group/getGroupGuideList" to { c -> obj("guideList" to users(c, "guideMembers")) },
        "notice/publishNotice" to { c ->
            val g = group(c)
            val me = c.user()
            val n = obj("id" to c.state.newId(), "groupId" to g["groupId"].asString, "noticeType" to c.int("noticeType"),
                "noticeContent" to c.str("noticeContent"), "noticePics" to c.str("noticePics"), "publishTime" to c.long("publishTime"),
                "createTime" to System.currentTimeMillis() / 1000, "userId" to me["userId"].asLong, "icon" to me["icon"]?.asString,
                "nickName" to me["nickName"]?.asString, "realName" to me["realName"]?.asString, "isUnread" to 0,
                "user" to JsonParser().parse(c.str("user")).asJsonArray, "readUsers" to JsonArray())
            c.state.table("notices").add(n)
            obj("noticeId" to n["id"].asLong)
        },
        "notice/getNoticeList" to { c ->
            val list = c.state.table("notices").map { it.asJsonObject }
                .filter { it["groupId"].asString == c.str("groupId") && it["noticeType"].asInt == c.int("noticeType") }.reversed()
            obj("noticeList" to list.drop(c.int("startIndex")).take(c.int("num")))
        },
        "notice/getNoticeInfo" to { c -> obj("noticeInfo" to notice(c)) },
        "notice/getNoticeRelationVisitor" to { c ->
            val n = notice(c)
            obj("relationList" to n["user"].asJsonArray.map { id ->
                val u = c.state.users[id.asString.toLong()] ?: JsonObject()
                obj("id" to n["id"].asLong, "groupId" to n["groupId"].asString, "userId" to id.asString.toLong(), "userType" to u["userType"]?.asInt,
                    "icon" to u["icon"]?.asString, "nickName" to u["nickName"]?.asString, "isRead" to (if (n["readUsers"].asJsonArray.contains(id)) 1 else 0))
            })
        },
        "client/getInstructions" to { c ->
            obj("instructions" to c.state.table("instructions").filter { it.asJsonObject["type"].asString == c.str("type") })
        },
        "client/getDestinationInfoWithCityId" to { c ->
            obj("destinationInfo" to c.state.table("destinationInfo").filter { it.asJsonObject["id"].asString == c.str("cityId") })
        },
        "vote/publishVote" to { c ->
            val g = group(c)
            val me = c.user()
            val id = c.state.newId()
            val options = JsonParser().parse(c.str("option")).asJsonArray.map { obj("id" to c.state.newId(), "voteId" to id, "content" to it.asJsonObject["content"].asString) }
            c.state.table("votes").add(obj("id" to id, "voteId" to id, "groupId" to g["groupId"].asString, "userId" to me["userId"].asLong,
                "theme" to c.str("theme"), "voteType" to c.int("voteType"), "endTime" to c.long("endTime"), "pics" to c.str("pics"),
                "publishTime" to System.currentTimeMillis() / 1000, "icon" to me["icon"]?.asString, "nickName" to me["nickName"]?.asString,
                "realName" to me["realName"]?.asString, "userType" to me["userType"]?.asInt, "option" to options,
                "user" to JsonParser().parse(c.str("user")).asJsonArray, "ballots" to JsonArray()))
            obj("voteId" to id)
        },
        "vote/getVoteList" to { c ->
            val list = c.state.table("votes").map { voteView(it.asJsonObject) }.filter { it["groupId"].asString == c.str("groupId") }.reversed()
            obj("voteList" to list.drop(c.int("startIndex")).take(c.int("num")))
        },
        "vote/getVoteInfo" to { c -> obj("voteInfo" to voteView(vote(c))) },
        "vote/getVoteUserList" to { c ->
            val v = vote(c)
            val voted = v["ballots"].asJsonArray.map { it.asJsonObject["userId"].asLong }.toSet()
            obj("voteUserList" to v["user"].asJsonArray.map { it.asString.toLong() }.map { voter(c, v, it, if (it in voted) 1 else 0) })
        },
        "vote/getVoteWithVisitor" to { c ->
            val v = vote(c)
            obj("voteUserList" to v["ballots"].asJsonArray.map { it.asJsonObject }.filter { it["optionId"].asLong == c.long("optionId") }
                .map { voter(c, v, it["userId"].asLong, 1) })
        },
        "guide/getGroupGuide" to { c -> obj("isPublish" to if (group(c).has("raffle")) 1 else 0) },
        "guide/getLuckDrawList" to { c ->
            val all = users(c, "visitors")
            obj("luckDrawList" to all.drop(c.int("startIndex")).let { if (c.int("num") > 0) it.take(c.int("num")) else it }, "count" to all.size)
        },
        "guide/publishLuckDraw" to { c ->
            val g = owned(c)
            if (g.has("raffle")) throw ApiError(12, "该团已发布抽奖活动")
            g.add("raffle", obj("activityName" to c.str("activityName"), "prize" to JsonParser().parse(c.str("prize")).asJsonArray,
                "publishTime" to System.currentTimeMillis() / 1000))
            null
        },
        "evaluation/getEvaluationInfo" to { c -> obj("evaInfo" to evaluation(c, "evaluations", "id")) },
        "evaluation/getEvaluationOrderInfo" to { c -> obj("evaInfo" to evaluation(c, "orderEvaluations", "orderId")) },
        "position/reportPos" to { c ->
            // the start reports its fix before anyone signs in too: taken, and kept only for a signed-in user
            if (c.userId == null) return@to null
            val me = c.user()["userId"].asLong
            c.state.table("positions").removeAll { it.asJsonObject["userId"].asLong == me }
            c.state.table("positions").add(obj("userId" to me, "position" to c.str("position"), "time" to System.currentTimeMillis() / 1000))
            null
        },
        "position/getPosition" to { c ->
            val g = group(c)
            val ids = if (c.int("type") == 1) listOf(g["groupOwner"].asLong) + members(g, "guideMembers").map { it.asLong } else members(g, "visitors").map { it.asLong }
            obj("pos" to ids.distinct().mapNotNull { id -> c.state.users[id]?.let { u ->
                val p = c.state.table("positions").map { it.asJsonObject }.firstOrNull { it["userId"].asLong == id }
                obj("userId" to id, "nickName" to u["nickName"]?.asString, "icon" to u["icon"]?.asString, "gender" to u["gender"]?.asInt,
                    "position" to p?.get("position")?.asString,
                    "status" to if (p != null && System.currentTimeMillis() / 1000 - p["time"].asLong < 600) 1 else 0)
            } })
        },
        "group/addGroupMould" to { c ->
            val t = obj("mouldId" to c.state.newId(), "userId" to c.user()["userId"].asLong, "type" to 1, "createTime" to System.currentTimeMillis() / 1000)
            listOf("groupIcon", "groupName", "startLocation", "endLocation", "destinationInfo", "carryInfo", "label").forEach { t.addProperty(it, c.str(it)) }
            c.state.table("groupTemplates").add(t)
            t
        },
        "guide/getGroupMouldList" to { c ->
            val mine = c.state.table("groupTemplates").map { it.asJsonObject }.filter { it["userId"].asLong == c.user()["userId"].asLong }.reversed()
            obj("groupMouldList" to mine.drop(c.int("startIndex")).let { if (c.int("num") > 0) it.take(c.int("num")) else it })
        },
        "client/getGroupMouldInfo" to { c ->
            obj("groupMouldInfo" to (c.state.table("groupTemplates").firstOrNull { it.asJsonObject["mouldId"].asLong == c.long("id") }
                ?: throw ApiError(9, "模板不存在")))
        },
        "client/getMouldLabelList" to { c ->
            val labels = c.state.table("mouldLabels").filter { it.asJsonObject["mouldType"].asString == c.str("mouldType") }
            obj("groupMouldLabel" to labels, "travelMouldLabel" to labels)
        },
        "speech/guide/createGroup" to { c ->
            val id = c.state.newId()
            val g = obj("groupId" to id.toString(), "groupName" to c.str("groupName"), "endLocation" to c.str("endLocation"),
                "groupOwner" to c.user()["userId"].asString, "identificationCode" to (id % 10000).toString().padStart(4, '0'),
                "sightsInfo" to c.str("sightsInfo"), "liveInfo" to c.str("liveInfo"))
            c.state.table("liveGroups").add(g)
            obj("groupObj" to g)
        },
        "speech/TravelMould/createTravelMould" to { c ->
            c.state.table("liveTripTemplates").add(obj("id" to c.state.newId(), "userId" to c.user()["userId"].asLong,
                "travelName" to c.str("travelName"), "cityName" to c.str("cityName"), "sightsInfo" to c.str("sightsInfo"), "liveInfo" to c.str("liveInfo")))
            null
        }
    )
}
