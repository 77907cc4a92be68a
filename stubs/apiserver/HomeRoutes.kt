// Stand-in for the app's API server (see ApiServer.kt): the calls of the home tab, community, demands and travel agencies jobs.
package apiserver

import apiserver.ApiServer.ApiError
import apiserver.Routes.obj
import apiserver.Routes.public
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object HomeRoutes {

    private fun JsonArray.removeWhere(test: (JsonObject) -> Boolean) = filter { test(it.asJsonObject) }.forEach { remove(it) }

    private fun ApiServer.Call.page(list: List<JsonObject>) = list.drop(int("startIndex")).take(int("num"))

    private fun ApiServer.Call.rows(name: String) = state.table(name).map { it.asJsonObject }

    /** The travel agency [id], with whether the signed-in user follows it. */
    private fun ApiServer.Call.ta(id: Long) = rows("taUsers").firstOrNull { it["userId"].asLong == id }?.deepCopy()?.apply {
        addProperty("isFocus", if (focused(id)) 1 else 0)
        addProperty("demandNum", rows("wxDemands").count { it["userId"].asLong == id }.toString())
        addProperty("focusNum", rows("taFocus").count { it["coverFocusId"].asLong == id }.toString())
        val scores = rows("taEvaluations").filter { it["evaUserId"].asLong == id }.map { it["evaScore"].asDouble }
        addProperty("scoreNum", if (scores.isEmpty()) "0" else "%.1f".format(scores.average()))
    }

    private fun ApiServer.Call.focused(id: Long) = userId != null && rows("taFocus").any { it["userId"].asLong == userId && it["coverFocusId"].asLong == id }

    private fun ApiServer.Call.signUps(d: JsonObject) = rows("wxSignUps").filter { it["demandId"].asLong == d["id"].asLong }

    /** A WX demand as the app reads it: its agency, sign-ups and whether the signed-in user signed up. */
    private fun ApiServer.Call.demand(d: JsonObject) = d.deepCopy().apply {
        val signUps = signUps(d)
        add("taObj", ta(d["userId"].asLong))
        addProperty("signNum", signUps.size)
        addProperty("isEvaluation", if (rows("taEvaluations").any { it["userId"].asLong == userId && it["demandId"].asLong == d["id"].asLong }) 1 else 0)
        addProperty("evaNum", rows("taEvaluations").count { it["demandId"].asLong == d["id"].asLong })
        addProperty("isSignUp", if (signUps.any { it["userId"].asLong == userId }) 1 else 0)
        if (!has("chooseList")) add("chooseList", JsonArray())
        add("signUpList", ApiServer.gson.toJsonTree(signUps.mapNotNull { state.users[it["userId"].asLong] }.map { obj("guideObj" to public(it)) }))
    }

    private fun ApiServer.Call.wxDemand(id: Long) = rows("wxDemands").firstOrNull { it["id"].asLong == id } ?: throw ApiError(6, "需求不存在")

    private fun cities(json: String?) = if (json.isNullOrEmpty()) emptyList()
        else JsonParser().parse(json).asJsonArray.map { if (it.isJsonObject) it.asJsonObject["city_name"].asString else it.asString }

    private fun JsonObject.text(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    /** Where the app sends a filter, the demands that match it ("" or "[]" is no filter). */
    private fun ApiServer.Call.matches(d: JsonObject): Boolean {
        val key = form["keyWord"].orEmpty()
        val departures = cities(form["departure"])
        val ends = cities(form["endLocation"])
        val languages = cities(form["guideLanguage"]) // a JSON list of names, as the cities are
        // guideAge is the filter's band: 1 20~30, 2 30~40, 3 40~50, 4 50以上; a demand asks for minGuideAge~guideAge (0: no bound, both 0: 不限)
        val band = form["guideAge"]?.toIntOrNull()?.let { i -> listOf(0, 20, 30, 40, 50, 200).let { it[i] to it[i + 1] } }
        val (low, high) = (d["minGuideAge"]?.asInt ?: 0) to (d["guideAge"]?.asInt ?: 0)
        val ints = { name: String -> form[name].orEmpty().split(",").filter { it.isNotEmpty() } }
        return (key.isEmpty() || listOf("title", "description", "departure").any { d.text(it).contains(key) } || cities(d.text("endLocation")).any { it.contains(key) })
                && (departures.isEmpty() || d.text("departure") in departures)
                && (ends.isEmpty() || cities(d.text("endLocation")).any { it in ends })
                && ints("groupNature").let { it.isEmpty() || d.text("groupNature") in it }
                && ints("groupType").let { it.isEmpty() || d.text("groupType") in it }
                && (languages.isEmpty() || d.text("guideLanguage").split("、").any { it in languages })
                && (band == null || (low > 0 || high > 0) && low < band.second && (high == 0 || high > band.first))
                && (form["guideCost"].isNullOrEmpty() || d.text("guideCost").toFloat() + d.text("guideExtraCost").toFloat() * (if (d.text("guideExtraCostSymbol") == "1") 1 else -1) >= form["guideCost"]!!.toFloat())
                && (form["type"] != "1" || focused(d["userId"].asLong))
                && rows("notInterested").none { it["userId"].asLong == userId && it["demandId"].asLong == d["id"].asLong }
    }


    private fun ApiServer.Call.community(id: Long) = rows("communities").firstOrNull { it["id"].asLong == id }?.deepCopy()?.apply {
        addProperty("isFocus", if (rows("communityFocus").any { it["userId"].asLong == userId && it["communityId"].asLong == id }) 1 else 0)
    }

    private fun ApiServer.Call.theme(id: Long) = rows("themes").firstOrNull { it["id"].asLong == id } ?: throw ApiError(11, "主题不存在")

    private fun ApiServer.Call.studyState(contentId: Long) = rows("studies").firstOrNull { it["userId"].asLong == userId && it["contentId"].asLong == contentId }

    private fun ApiServer.Call.contentRow(id: Long) = rows("contents").firstOrNull { it["id"].asLong == id } ?: throw ApiError(12, "内容不存在")

    /** A content item as the app reads it: its theme, community and author, and the signed-in user's praise (2) and study state (0 not studied). */
    private fun ApiServer.Call.content(ct: JsonObject) = ct.deepCopy().apply {
        val theme = theme(ct["themeId"].asLong)
        add("themeObj", theme)
        add("communityObj", community(theme["communityId"].asLong))
        ct["userId"]?.let { u -> state.users[u.asLong]?.let { add("userObj", public(it)) } }
        addProperty("isPraise", if (rows("praises").any { it["userId"].asLong == userId && it["contentId"].asLong == ct["id"].asLong }) 2 else 1)
        addProperty("isStudy", studyState(ct["id"].asLong)?.get("isStudy")?.asInt ?: 0)
    }

    /** A theme row: its first content and its author. */
    private fun ApiServer.Call.themeView(t: JsonObject) = t.deepCopy().apply {
        rows("contents").firstOrNull { it["themeId"].asLong == t["id"].asLong }?.let { add("content", content(it)) }
        t["userId"]?.let { u -> state.users[u.asLong]?.let { add("userObj", public(it)) } }
    }

    private fun ApiServer.Call.comment(cm: JsonObject) = cm.deepCopy().apply {
        state.users[cm["userId"].asLong]?.let { add("userObj", public(it)) }
        addProperty("isPraise", if (rows("commentPraises").any { it["userId"].asLong == userId && it["commentId"].asLong == cm["id"].asLong }) 1 else 0)
    }

    private fun ApiServer.Call.reply(r: JsonObject) = r.deepCopy().apply {
        state.users[r["userId"].asLong]?.let { add("userObj", public(it)) }
        state.users[r["replyUserId"].asLong]?.let { add("replyUserObj", public(it)) }
        addProperty("isPraise", if (rows("replyPraises").any { it["userId"].asLong == userId && it["replyId"].asLong == r["id"].asLong }) 1 else 0)
    }

    private fun JsonObject.bump(key: String, by: Int) = addProperty(key, (get(key)?.asInt ?: 0) + by)

    private fun ApiServer.Call.oldDemandRow(id: Long) = rows("demands").firstOrNull { it["id"].asLong == id } ?: throw ApiError(6, "需求不存在")

    /** An (old) demand as the app reads it: its agency, and whether the signed-in user signed up for or collected it. */
    private fun ApiServer.Call.oldDemand(d: JsonObject) = d.deepCopy().apply {
        val id = d["id"].asLong
        add("taObj", ta(d["userId"].asLong))
        addProperty("signNum", rows("demandSignUps").count { it["demandId"].asLong == id })
        addProperty("isSignUp", if (rows("demandSignUps").any { it["demandId"].asLong == id && it["userId"].asLong == userId }) 1 else 0)
        addProperty("isCollection", if (rows("demandCollections").any { it["demandId"].asLong == id && it["userId"].asLong == userId }) 1 else 0)
    }

    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
        "client/getHomeFindList" to { c ->
            obj("homeList" to listOf(obj("homeFind" to c.rows("communities").filter { it["hot"]?.asInt == 1 }.map { obj("communityObj" to c.community(it["id"].asLong)) })))
        },
        "client/getCommunityFocusList" to { c ->
            obj("communityList" to c.page(c.rows("communityFocus").filter { it["userId"].asLong == c.userId }.mapNotNull { c.community(it["communityId"].asLong) }))
        },
        "client/getTypeCommunityList" to { c ->
            obj("typeCommunityList" to c.page(c.rows("communityTypes")).map { t ->
                t.deepCopy().apply { add("communityList", ApiServer.gson.toJsonTree(c.rows("communities").filter { it["typeId"].asLong == t["id"].asLong }.map { c.community(it["id"].asLong) })) }
            })
        },
        "client/getCommunityList" to { c ->
            obj("communityList" to c.page(c.rows("communities").filter { it["typeId"].asInt == c.int("typeId") }).map { c.community(it["id"].asLong) })
        },
        "client/getCommunityInfo" to { c -> obj("communityInfo" to (c.community(c.long("communityId")) ?: throw ApiError(13, "社区不存在"))) },
        "client/focusOPCommunity" to { c ->
            val uid = c.user()["userId"].asLong
            val id = c.long("communityId")
            c.state.table("communityFocus").removeWhere { it["userId"].asLong == uid && it["communityId"].asLong == id }
            if (c.int("OPType") == 1) c.state.table("communityFocus").add(obj("userId" to uid, "communityId" to id))
            null
        },
        "client/getThemeList" to { c ->
            val list = c.rows("themes").filter { it["communityId"].asLong == c.long("communityId") }.sortedByDescending { it["createTime"].asLong }
            obj("themeList" to c.page(list).map { c.themeView(it) }, "count" to list.size)
        },
        "client/getThemeInfo" to { c -> obj("themeInfo" to c.themeView(c.theme(c.long("themeId")))) },
        "client/getContentList" to { c ->
            obj("contentList" to c.rows("contents").filter { it["themeId"].asLong == c.long("themeId") }.sortedBy { it["sort"]?.asLong ?: 0 }.map { c.content(it) })
        },
        "client/getContentORThemeList" to { c ->
            val key = c.form["keyword"].orEmpty()
            val list = c.rows("contents").filter { it.text("title").contains(key) && (it["postInfo"] == null) == (c.int("type") == 1) }
                .sortedByDescending { if (c.int("orderByType") == 2) it["seeNum"].asLong else it["createTime"].asLong }
            obj("contentList" to c.page(list).map { c.content(it) }, "count" to list.size)
        },
        "client/getContentInfo" to { c ->
            val ct = c.contentRow(c.long("contentId"))
            ct.bump("seeNum", 1)
            if (c.userId != null && c.studyState(ct["id"].asLong) == null) c.state.table("studies").add(obj("userId" to c.userId, "contentId" to ct["id"].asLong, "isStudy" to 1))
            obj("contentInfo" to c.content(ct))
        },
        "client/setContentByStudy" to { c ->
            val uid = c.user()["userId"].asLong
            val id = c.contentRow(c.long("contentId"))["id"].asLong
            c.state.table("studies").removeWhere { it["userId"].asLong == uid && it["contentId"].asLong == id }
            c.state.table("studies").add(obj("userId" to uid, "contentId" to id, "isStudy" to 2))
            null
        },
        "client/praiseContent" to { c ->
            val uid = c.user()["userId"].asLong
            val ct = c.contentRow(c.long("contentId"))
            val praised = c.rows("praises").any { it["userId"].asLong == uid && it["contentId"].asLong == ct["id"].asLong }
            if (c.int("type") == 1 && !praised) { c.state.table("praises").add(obj("userId" to uid, "contentId" to ct["id"].asLong)); ct.bump("praiseNum", 1) }
            if (c.int("type") == 2 && praised) { c.state.table("praises").removeWhere { it["userId"].asLong == uid && it["contentId"].asLong == ct["id"].asLong }; ct.bump("praiseNum", -1) }
            null
        },
        "client/shareContent" to { c -> c.contentRow(c.long("contentId")).bump("shareNum", 1); null },
        "comment/commentContent" to { c ->
            val uid = c.user()["userId"].asLong
            val ct = c.contentRow(c.long("contentId"))
            val id = c.state.newId()
            c.state.table("comments").add(obj("id" to id, "contentId" to ct["id"].asLong, "userId" to uid, "content" to c.form["content"].orEmpty(),
                "image" to c.form["image"].orEmpty(), "commentTime" to System.currentTimeMillis() / 1000, "praiseNum" to 0, "replyNum" to 0))
            ct.bump("commentNum", 1)
            ct["userId"]?.asLong?.takeIf { it != uid }?.let { ProfileRoutes.notify(c.state, it, "community",
                obj("type" to 1, "contentId" to ct["id"].asLong, "commentId" to id, "messageId" to id, "sendUserObj" to public(c.user()))) }
            obj("commentId" to id)
        },
        "comment/getCommentList" to { c ->
            val list = c.rows("comments").filter { it["contentId"].asLong == c.long("contentId") }.sortedByDescending { it["commentTime"].asLong }
            obj("commentList" to c.page(list).map { c.comment(it) }, "count" to list.size)
        },
        "comment/getHotCommentList" to { c ->
            val list = c.rows("comments").filter { it["contentId"].asLong == c.long("contentId") && it["praiseNum"].asInt > 0 }.sortedByDescending { it["praiseNum"].asInt }.take(3)
            obj("commentList" to list.map { c.comment(it) }, "count" to list.size)
        },
        "comment/commentPraise" to { c ->
            val uid = c.user()["userId"].asLong
            val cm = c.rows("comments").firstOrNull { it["id"].asLong == c.long("commentId") } ?: throw ApiError(14, "评论不存在")
            val praised = c.rows("commentPraises").any { it["userId"].asLong == uid && it["commentId"].asLong == cm["id"].asLong }
            if (c.int("type") == 1 && !praised) { c.state.table("commentPraises").add(obj("userId" to uid, "commentId" to cm["id"].asLong)); cm.bump("praiseNum", 1) }
            if (c.int("type") == 2 && praised) { c.state.table("commentPraises").removeWhere { it["userId"].asLong == uid && it["commentId"].asLong == cm["id"].asLong }; cm.bump("praiseNum", -1) }
            null
        },
        "reply/replyComment" to { c ->
            val uid = c.user()["userId"].asLong
            val target = if (c.int("replyType") == 1) c.rows("comments").firstOrNull { it["id"].asLong == c.long("id") }
                else c.rows("replies").firstOrNull { it["id"].asLong == c.long("id") }
            target ?: throw ApiError(14, "评论不存在")
            val commentId = if (c.int("replyType") == 1) target["id"].asLong else target["commentId"].asLong
            val id = c.state.newId()
            c.state.table("replies").add(obj("id" to id, "commentId" to commentId, "replyType" to c.int("replyType"), "userId" to uid,
                "replyUserId" to target["userId"].asLong, "content" to c.form["content"].orEmpty(), "image" to c.form["image"].orEmpty(),
                "replyTime" to System.currentTimeMillis() / 1000, "praiseNum" to 0))
            val comment = c.rows("comments").first { it["id"].asLong == commentId }
            comment.bump("replyNum", 1)
            // to the author of the comment (type 2) or reply (type 6) answered
            target["userId"].asLong.takeIf { it != uid }?.let { ProfileRoutes.notify(c.state, it, "community", obj("type" to if (c.int("replyType") == 1) 2 else 6,
                "contentId" to comment["contentId"].asLong, "commentId" to target["id"].asLong, "messageId" to id, "sendUserObj" to public(c.user()))) }
            obj("replyId" to id)
        },
        "reply/getReplyList" to { c ->
            val list = c.rows("replies").filter { it["commentId"].asLong == c.long("commentId") }
                .sortedByDescending { if (c.int("sortType") == 2) it["praiseNum"].asLong else it["replyTime"].asLong }
            obj("replyList" to c.page(list).map { c.reply(it) }, "count" to list.size)
        },
        "reply/replyPraise" to { c ->
            val uid = c.user()["userId"].asLong
            val r = c.rows("replies").firstOrNull { it["id"].asLong == c.long("replyId") } ?: throw ApiError(14, "回复不存在")
            val praised = c.rows("replyPraises").any { it["userId"].asLong == uid && it["replyId"].asLong == r["id"].asLong }
            if (c.int("type") == 1 && !praised) { c.state.table("replyPraises").add(obj("userId" to uid, "replyId" to r["id"].asLong)); r.bump("praiseNum", 1) }
            if (c.int("type") == 2 && praised) { c.state.table("replyPraises").removeWhere { it["userId"].asLong == uid && it["replyId"].asLong == r["id"].asLong }; r.bump("praiseNum", -1) }
            null
        },
        "comment/getCommentInfo" to { c ->
            obj("commentInfo" to c.comment(c.rows("comments").firstOrNull { it["id"].asLong == c.long("id") } ?: throw ApiError(14, "评论不存在")))
        },
        "reply/getReplyInfo" to { c ->
            obj("replyInfo" to c.reply(c.rows("replies").firstOrNull { it["id"].asLong == c.long("id") } ?: throw ApiError(14, "回复不存在")))
        },
        "guide/publishPost" to { c ->
            val uid = c.user()["userId"].asLong
            val community = c.community(c.long("communityId")) ?: throw ApiError(13, "社区不存在")
            val now = System.currentTimeMillis() / 1000
            val themeId = c.state.newId()
            c.state.table("themes").add(obj("id" to themeId, "communityId" to community["id"].asLong, "type" to 1, "title" to c.str("title"), "userId" to uid, "createTime" to now))
            val contentId = c.state.newId()
            val cells = JsonParser().parse(c.str("postDescStr")).asJsonArray.mapIndexed { i, cell ->
                cell.asJsonObject.deepCopy().apply { addProperty("id", i + 1); addProperty("contentId", contentId); addProperty("createTime", now) }
            }
            c.state.table("contents").add(obj("id" to contentId, "themeId" to themeId, "type" to 4, "title" to c.str("title"), "userId" to uid, "createTime" to now,
                "seeNum" to 0, "praiseNum" to 0, "commentNum" to 0, "shareNum" to 0, "postInfo" to cells))
            null
        },
        "demand/getDemandList" to { c ->
            val num = { key: String -> c.form[key]?.toIntOrNull() }
            val list = c.rows("demands").filter { d ->
                (num("isRecommend") == null || d["isRecommend"].asInt == num("isRecommend")) && listOf("groupNature", "guideGender", "orderFood").all { num(it) == null || d[it].asInt == num(it) }
                        && (num("guideLv") == null || d["guideLv"].asInt <= num("guideLv")!!)
            }.sortedByDescending { d -> when (num("orderByType")) { 1 -> d["seeNum"].asLong; 3 -> -d["startTime"].asLong; else -> d["createTime"].asLong } }
            obj("demandList" to c.page(list).map { c.oldDemand(it) }, "count" to list.size)
        },
        "demand/getDemandInfo" to { c ->
            val d = c.oldDemandRow(c.long("demandId"))
            d.bump("seeNum", 1)
            obj("demandInfo" to c.oldDemand(d))
        },
        "guide/guideSignUpDemand" to { c ->
            val uid = c.user()["userId"].asLong
            val d = c.oldDemandRow(c.long("demandId"))
            val signUps = c.state.table("demandSignUps")
            val mine = signUps.firstOrNull { it.asJsonObject["userId"].asLong == uid && it.asJsonObject["demandId"].asLong == d["id"].asLong }
            if (c.int("type") == 1) { if (mine != null) throw ApiError(7, "已报名"); signUps.add(obj("demandId" to d["id"].asLong, "userId" to uid)) }
            else signUps.remove(mine ?: throw ApiError(8, "还没有报名"))
            null
        },
        "guide/guideCollectionDemand" to { c ->
            val uid = c.user()["userId"].asLong
            val d = c.oldDemandRow(c.long("demandId"))
            val had = c.rows("demandCollections").any { it["userId"].asLong == uid && it["demandId"].asLong == d["id"].asLong }
            if (c.int("type") == 1 && !had) { c.state.table("demandCollections").add(obj("id" to c.state.newId(), "demandId" to d["id"].asLong, "userId" to uid)); d.bump("collectionNum", 1) }
            if (c.int("type") == 2 && had) { c.state.table("demandCollections").removeWhere { it["userId"].asLong == uid && it["demandId"].asLong == d["id"].asLong }; d.bump("collectionNum", -1) }
            null
        },
        "guide/guideCollectionList" to { c ->
            val uid = c.user()["userId"].asLong
            obj("collectionList" to c.page(c.rows("demandCollections").filter { it["userId"].asLong == uid }.reversed()).map {
                it.deepCopy().apply { add("demandObj", c.oldDemand(c.oldDemandRow(it["demandId"].asLong))) }
            })
        },
        "client/getBanner" to { c ->
            obj("bannerList" to c.rows("banners").filter { it["userType"].asInt == c.int("userType") }.sortedBy { it["sort"].asInt })
        },
        "client/getGuideAppMessageList" to { c ->
            obj("messageList" to c.page(c.rows("appMessages").sortedByDescending { it["createTime"].asLong }).map { m ->
                m.deepCopy().apply { c.state.users[m["userId"].asLong]?.let { add("userObj", public(it)) } }
            })
        },
        "message/getSignUpDemandMessageList" to { c ->
            obj("messageList" to c.page(c.rows("demandMessages").filter { it["type"].asInt == c.int("type") }.sortedByDescending { it["createTime"].asLong }).map { m ->
                m.deepCopy().apply {
                    c.state.users[m["userId"].asLong]?.let { add("userObj", public(it)) }
                    add("relateUserObj", c.ta(m["relateUserId"].asLong))
                    add("demandObj", c.wxDemand(m["demandId"].asLong))
                }
            })
        },
        "demand/getDemandListByPlace" to { c ->
            val list = c.rows("wxDemands").filter { it.text("departure") == c.str("place") }.sortedByDescending { it["createTime"].asLong }
            obj("demandList" to c.page(list).map { c.demand(it) }, "count" to list.size)
        },
        "demand/getWXDemandList" to { c ->
            // orderByType 1 (最近): the latest first; 0 (自动): the most signed-up first, then the latest
            val list = c.rows("wxDemands").filter { c.matches(it) }.sortedByDescending { it["createTime"].asLong }
                .let { l -> if (c.form["orderByType"] == "0") l.sortedByDescending { c.signUps(it).size } else l }
            obj("demandList" to c.page(list).map { c.demand(it) }, "count" to list.size)
        },
        "demand/getWXDemandInfo" to { c ->
            val d = c.wxDemand(c.long("demandId"))
            if (c.userId != null) c.state.table("wxBrowse").apply {
                removeWhere { it["userId"].asLong == c.userId && it["demandId"].asLong == d["id"].asLong }
                add(obj("userId" to c.userId, "demandId" to d["id"].asLong))
            }
            obj("demandInfo" to c.demand(d))
        },
        "demand/getSimilarityWXDemandList" to { c ->
            val d = c.wxDemand(c.long("demandId"))
            obj("demandList" to c.page(c.rows("wxDemands").filter { it != d && it.text("departure") == d.text("departure") }).map { c.demand(it) })
        },
        "guide/getBrowseDemandList" to { c ->
            c.user()
            val ids = c.rows("wxBrowse").filter { it["userId"].asLong == c.userId }.map { it["demandId"].asLong }.reversed()
            obj("demandList" to c.page(ids.map { c.wxDemand(it) }).map { c.demand(it) })
        },
        "guide/guideWXSignUpDemand" to { c ->
            val uid = c.user()["userId"].asLong
            val d = c.wxDemand(c.long("demandId"))
            val mine = c.signUps(d).firstOrNull { it["userId"].asLong == uid }
            when (c.int("type")) {
                1 -> if (mine == null) c.state.table("wxSignUps").add(obj("demandId" to d["id"].asLong, "userId" to uid)) else throw ApiError(7, "已报名")
                else -> c.state.table("wxSignUps").remove(mine ?: throw ApiError(8, "还没有报名"))
            }
            null
        },
        "client/focusOPUser" to { c ->
            val uid = c.user()["userId"].asLong
            val id = c.long("coverFocusId")
            val focus = c.state.table("taFocus")
            focus.removeWhere { it["userId"].asLong == uid && it["coverFocusId"].asLong == id }
            if (c.int("OPType") == 1) focus.add(obj("userId" to uid, "coverFocusId" to id, "coverFocusType" to c.int("coverFocusType")))
            null
        },
        "client/getTAListByPlace" to { c ->
            obj("taList" to c.page(c.rows("taUsers").filter { it.text("departure") == c.str("place") }).map { c.ta(it["userId"].asLong) })
        },
        "client/getBeInterestedList" to { c -> obj("keyList" to c.state.table("hotKeys")) },
        "client/wxShareDemand" to { c ->
            c.user()
            c.wxDemand(c.long("demandId")).apply { addProperty("shareNum", (get("shareNum")?.asInt ?: 0) + 1) }
            null
        },
        "client/getWxTravelAgencyInfo" to { c -> obj("travelAgencyObj" to (c.ta(c.long("userId")) ?: throw ApiError(9, "旅行社不存在"))) },
        "demand/getTADemandList" to { c ->
            val list = c.rows("wxDemands").filter { it["userId"].asLong == c.long("userId") }.sortedByDescending { it["createTime"].asLong }
            obj("demandList" to c.page(list).map { c.demand(it) }, "count" to list.size)
        },
        "client/getUserEvaList" to { c ->
            val list = c.rows("taEvaluations").filter { it["evaUserId"].asLong == c.long("userId") && it["evaUserType"].asInt == c.int("userType") }
                .sortedByDescending { it["evaTime"].asLong }
            obj("evaList" to c.page(list).map { e -> e.deepCopy().apply { c.state.users[e["userId"].asLong]?.let { add("guideObj", public(it)) } } }, "count" to list.size)
        },
        "guide/guideEvaluationDemand" to { c ->
            val uid = c.user()["userId"].asLong
            val d = c.wxDemand(c.long("demandId"))
            val evaluations = c.state.table("taEvaluations")
            if (evaluations.any { it.asJsonObject["userId"].asLong == uid && it.asJsonObject["demandId"].asLong == d["id"].asLong }) throw ApiError(10, "已评价过")
            evaluations.add(obj("userId" to uid, "demandId" to d["id"].asLong, "evaUserId" to c.long("evaUserId"), "evaUserType" to c.int("evaUserType"),
                "evaScore" to c.int("score"), "evaContent" to c.str("content"), "evaTime" to System.currentTimeMillis() / 1000,
                "labelList" to ApiServer.gson.fromJson(c.str("label"), Array<String>::class.java).map { obj("label" to it) }))
            null
        },
        "guide/setNotInterestedDemand" to { c ->
            c.state.table("notInterested").add(obj("userId" to c.user()["userId"].asLong, "demandId" to c.wxDemand(c.long("demandId"))["id"].asLong, "content" to c.str("content")))
            null
        },
        "guide/guideReportDemand" to { c ->
            c.state.table("reports").add(obj("userId" to c.user()["userId"].asLong, "demandId" to c.long("demandId"), "content" to c.str("content")))
            null
        }
    )
}
