// Stand-in for the app's API server (see ApiServer.kt): the calls of the Q&A arena, practice and activity jobs.
package apiserver

import apiserver.ApiServer.ApiError
import apiserver.Routes.obj
import com.google.gson.JsonArray
import com.google.gson.JsonObject

object QaRoutes {

    private fun now() = System.currentTimeMillis() / 1000

    private fun rows(c: ApiServer.Call, table: String) = c.state.table(table).map { it.asJsonObject }

    private fun me(c: ApiServer.Call) = c.user()["userId"].asLong

    private fun money(user: JsonObject) = user["orangeMoney"]?.asInt ?: 0

    /** Takes [n] 桔瓣 from [user], refused when the user has fewer. */
    private fun pay(user: JsonObject, n: Int) {
        if (money(user) < n) throw ApiError(9, "桔瓣不足")
        user.addProperty("orangeMoney", money(user) - n)
    }

    private fun arena(c: ApiServer.Call) = rows(c, "qaArena").firstOrNull { it["id"].asLong == c.long("arenaId") } ?: throw ApiError(6, "擂台不存在")

    /** Every challenge of every arena, with the arena's id and owner. */
    private fun challenges(c: ApiServer.Call) = rows(c, "qaArena").flatMap { a ->
        a["challenge"].asJsonArray.map { it.asJsonObject.deepCopy().apply { addProperty("arenaId", a["id"].asLong); addProperty("ownerId", a["userId"].asLong) } }
    }

    private fun userObj(c: ApiServer.Call, id: Long) = Routes.public(c.state.users.getValue(id)).apply { addProperty("orangeMoney", money(c.state.users.getValue(id))) }

    private fun praised(c: ApiServer.Call, arenaId: Long, type: Int, userId: Long? = c.userId) =
        rows(c, "qaArenaPraise").filter { it["arenaId"].asLong == arenaId && it["praiseType"].asInt == type && (userId == null || it["userId"].asLong == userId) }

    /** An arena as the app reads it: its owner, its challenges with their users, the signed-in user's votes and the owner's record. */
    private fun view(c: ApiServer.Call, a: JsonObject) = a.deepCopy().apply {
        val owner = a["userId"].asLong
        val all = challenges(c)
        val mine = rows(c, "qaArena").filter { it["userId"].asLong == owner }
        add("userObj", userObj(c, owner))
        add("challenge", JsonArray().apply { a["challenge"].asJsonArray.forEach { ch -> add(ch.asJsonObject.deepCopy().apply { add("userObj", userObj(c, ch.asJsonObject["userId"].asLong)) }) } })
        addProperty("praiseNum", praised(c, a["id"].asLong, 1, null).size)
        addProperty("treadNum", praised(c, a["id"].asLong, 2, null).size)
        addProperty("isPraise", if (praised(c, a["id"].asLong, 1).isEmpty()) 0 else 1)
        addProperty("isTread", if (praised(c, a["id"].asLong, 2).isEmpty()) 0 else 1)
        addProperty("createArenaNum", mine.size)
        addProperty("arenaSuccessNum", mine.count { it["isEnd"].asInt == 1 && it["isChallenger"].asInt == 0 })
        addProperty("challengeNum", all.count { it["userId"].asLong == owner })
        addProperty("challengeSuccessNum", all.count { it["userId"].asLong == owner && it["isChallengeSuccess"].asInt == 1 })
    }

    private fun listed(c: ApiServer.Call, arenas: List<JsonObject>) =
        obj("arenaList" to Routes.page(arenas.sortedByDescending { it["createTime"].asLong }.map { view(c, it) }, c), "count" to arenas.size)

    /** This week's users ranked by the count [counted] gives them, with their praises of [praiseType]. */
    private fun weekly(c: ApiServer.Call, praiseType: Int, counted: List<Long>): JsonObject {
        val ranked = counted.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
        val list = ranked.mapIndexed { i, (id, n) ->
            val praises = rows(c, "qaRankPraise").filter { it["praiseType"].asInt == praiseType && it["userId"].asLong == id }
            obj("userId" to id, "userObj" to userObj(c, id), "rankingNum" to i + 1, "arenaNum" to n, "praiseNum" to praises.size,
                "isPraise" to if (praises.any { it["byUserId"].asLong == c.userId }) 1 else 0)
        }
        return obj("challengerList" to Routes.page(list, c), "count" to list.size)
    }

    /** Tells [to] of what [from] did (arena messages: 1 beaten, 2 defended, 4 liked, 5 disliked). */
    private fun arenaMessage(c: ApiServer.Call, to: Long, type: Int, arenaId: Long, from: Long) = c.state.table("qaArenaMessage")
        .add(obj("id" to c.state.newId(), "userId" to to, "type" to type, "isRead" to 0, "createTime" to now(), "arenaId" to arenaId, "challengerUserId" to from))

    /** The signed-in user's messages of [table], newest first, paged; those returned are then read. */
    private fun messages(c: ApiServer.Call, table: String, show: (JsonObject) -> JsonObject): JsonObject {
        val page = Routes.page(rows(c, table).filter { it["userId"].asLong == me(c) }.sortedByDescending { it["createTime"].asLong }, c).map { it as JsonObject }
        val out = page.map(show)
        page.forEach { it.addProperty("isRead", 1) }
        return obj("messageList" to out)
    }

    private fun activity(c: ApiServer.Call) = rows(c, "qaActivity").firstOrNull { it["id"].asLong == c.long("activityId") } ?: throw ApiError(6, "活动不存在")

    /** An activity with whether the signed-in user booked it. */
    private fun activityView(c: ApiServer.Call, a: JsonObject) = a.deepCopy().apply {
        addProperty("isBespeak", if (rows(c, "qaBespeak").any { it["activityId"].asLong == a["id"].asLong && it["userId"].asLong == c.userId }) 1 else 0)
    }

    /** Each user's best result in an activity between [from] and [to], best first, with rank and praises. */
    private fun activityRanking(c: ApiServer.Call, activityId: Long, from: Long, to: Long) =
        rows(c, "qaActivityResult").filter { it["activityId"].asLong == activityId && it["createTime"].asLong in from..to }
            .groupBy { it["userId"].asLong }.map { (_, results) -> results.maxByOrNull { it["score"].asInt }!! }
            .sortedWith(compareByDescending<JsonObject> { it["score"].asInt }.thenBy { it["answerTime"].asFloat })
            .mapIndexed { i, r ->
                val praises = rows(c, "qaRankPraise").filter { it["praiseType"].asInt == 1 && it["praiseId"].asLong == activityId && it["userId"].asLong == r["userId"].asLong }
                obj("id" to r["id"].asLong, "userId" to r["userId"].asLong, "userObj" to userObj(c, r["userId"].asLong), "score" to r["score"].asInt, "rankingNum" to i + 1,
                    "createTime" to r["createTime"].asLong, "praiseNum" to praises.size, "isPraise" to if (praises.any { it["byUserId"].asLong == c.userId }) 1 else 0)
            }

    /** Today's tries at an activity: one a day, one more for each share today. */
    private fun triesLeft(c: ApiServer.Call, activityId: Long): Int {
        fun today(table: String) = rows(c, table).count { it["activityId"].asLong == activityId && it["userId"].asLong == me(c) && it["day"].asString == Routes.today() }
        return 1 + today("qaActivityShare") - today("qaActivityTry")
    }

    /** Guides who practised, by their right answers, most first, with rank and praises of [praiseType]. */
    private fun trainRanking(c: ApiServer.Call, praiseType: Int): JsonObject {
        val ranked = c.state.users.values.filter { (it["correctScore"]?.asInt ?: 0) > 0 }.sortedByDescending { it["correctScore"].asInt }
        val list = ranked.mapIndexed { i, u ->
            val praises = rows(c, "qaRankPraise").filter { it["praiseType"].asInt == praiseType && it["userId"].asLong == u["userId"].asLong }
            obj("userId" to u["userId"].asLong, "userType" to u["userType"]?.asInt, "userObj" to userObj(c, u["userId"].asLong), "rankingNum" to i + 1,
                "createTime" to u["trainTime"]?.asLong, "praiseNum" to praises.size, "isPraise" to if (praises.any { it["byUserId"].asLong == c.userId }) 1 else 0)
        }
        return obj("trainRanking" to Routes.page(list, c), "count" to list.size)
    }

    private fun inWeek(c: ApiServer.Call, t: Long) = t >= c.long("startTime") && t <= c.long("endTime")

    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
        // isEnd: 1 open, 2 ended (0 any); isChallenge: 1 the champion holds, 2 a challenger won (0 any)
        "arena/getArenaList" to { c ->
            listed(c, rows(c, "qaArena").filter { a ->
                (c.int("isEnd") == 0 || a["isEnd"].asInt == c.int("isEnd") - 1) && (c.int("isChallenge") == 0 || a["isChallenger"].asInt == c.int("isChallenge") - 1)
            })
        },
        "arena/getArenaInfo" to { c -> obj("arenaInfo" to view(c, arena(c))) },
        "guide/guideArenaPraise" to { c ->
            val a = arena(c)
            if (a["userId"].asLong == me(c)) throw ApiError(7, "不能对自己的擂台点赞")
            val table = c.state.table("qaArenaPraise")
            praised(c, a["id"].asLong, c.int("praiseType")).forEach { table.remove(it) }
            if (c.int("type") == 1) table.add(obj("arenaId" to a["id"].asLong, "userId" to me(c), "praiseType" to c.int("praiseType")))
            if (c.int("type") == 1) arenaMessage(c, a["userId"].asLong, c.int("praiseType") + 3, a["id"].asLong, me(c))
            null
        },
        "question/getQuestionHardList" to { c -> obj("questionHard" to Routes.page(rows(c, "qaHard"), c)) },
        "question/getHardQuestionList" to { c ->
            obj("questionList" to rows(c, "qaQuestion").filter { it["hard"].asLong == c.long("hard") }.shuffled().take(c.int("num")))
        },
        "guide/reportAnswer" to { c -> c.state.table("qaReport").add(obj("userId" to me(c), "content" to c.str("content"), "type" to c.int("type"))); null },
        // The champion pays the rewards of all defence rounds up front (reward / 10 per round); giving up pays them back.
        "guide/guideCreateArenaFront" to { c ->
            val cost = c.int("orangeMoney") / 10 * c.int("arenaNum")
            pay(c.user(), cost)
            val id = c.state.newId()
            c.state.table("qaArenaFront").add(obj("id" to id, "userId" to me(c), "cost" to cost))
            obj("frontId" to id)
        },
        "guide/giveUpArena" to { c ->
            val front = rows(c, "qaArenaFront").firstOrNull { it["id"].asLong == c.long("frontId") && it["userId"].asLong == me(c) } ?: throw ApiError(6, "擂台不存在")
            c.state.table("qaArenaFront").remove(front)
            c.user().addProperty("orangeMoney", money(c.user()) + front["cost"].asInt)
            null
        },
        "guide/guideCreateArena" to { c ->
            val hard = rows(c, "qaHard").first { it["id"].asLong == c.long("hardId") }
            c.state.table("qaArena").add(obj("id" to c.state.newId(), "userId" to me(c), "orangeMoney" to c.str("orangeMoney"),
                "questionNum" to c.int("questionNum"), "arenaNum" to c.int("arenaNum"), "questionHard" to obj("id" to hard["id"].asLong, "name" to hard["name"].asString),
                "score" to c.str("score"), "accuracy" to c.str("accuracy"), "answerTime" to c.str("answerTime"), "comment" to c.str("comment"),
                "slogan" to c.str("slogan"), "question" to c.str("question"), "isEnd" to 0, "isChallenger" to 0, "createTime" to now(), "challenge" to JsonArray()))
            null
        },
        // The challenger stakes the arena's reward; a win gives the stake back with the reward, a loss gives it to the champion.
        "guide/challengerArenaFront" to { c ->
            val a = arena(c)
            if (a["userId"].asLong == me(c)) throw ApiError(7, "不能挑战自己的擂台")
            if (a["isEnd"].asInt == 1) throw ApiError(7, "擂台已结束")
            pay(c.user(), a["orangeMoney"].asInt)
            null
        },
        "guide/challengerArena" to { c ->
            val a = arena(c)
            val won = c.int("score") >= a["score"].asInt
            val reward = a["orangeMoney"].asInt
            a["challenge"].asJsonArray.add(obj("id" to c.state.newId(), "userId" to me(c), "score" to c.str("score"), "isChallengeSuccess" to if (won) 1 else 0, "createTime" to now()))
            arenaMessage(c, a["userId"].asLong, if (won) 1 else 2, a["id"].asLong, me(c))
            if (won) {
                c.user().addProperty("orangeMoney", money(c.user()) + 2 * reward)
                a.addProperty("isEnd", 1)
                a.addProperty("isChallenger", 1)
            } else {
                c.state.users.getValue(a["userId"].asLong).let { it.addProperty("orangeMoney", money(it) + reward) }
                if (a["challenge"].asJsonArray.size() >= a["arenaNum"].asInt) a.addProperty("isEnd", 1)
            }
            null
        },
        // type (the tab's status) 0: all
        "guide/getGuideArenaList" to { c -> listed(c, rows(c, "qaArena").filter { it["userId"].asLong == me(c) }) },
        "guide/getGuideChallengeArenaList" to { c ->
            listed(c, rows(c, "qaArena").filter { a -> a["challenge"].asJsonArray.any { it.asJsonObject["userId"].asLong == me(c) } })
        },
        // champions by the challenges they beat this week; challengers by the arenas they won this week
        "arena/getChallengerList" to { c ->
            weekly(c, 2, challenges(c).filter { it["isChallengeSuccess"].asInt == 0 && inWeek(c, it["createTime"].asLong) }.map { it["ownerId"].asLong })
        },
        "arena/getChallengerArenaList" to { c ->
            weekly(c, 3, challenges(c).filter { it["isChallengeSuccess"].asInt == 1 && inWeek(c, it["createTime"].asLong) }.map { it["userId"].asLong })
        },
        // type 1 praise, 2 take it back; praiseType 1 theme activity, 2 champions, 3 challengers, 4 practice ranking, 5 practice progress
        "guide/answerPraise" to { c ->
            val table = c.state.table("qaRankPraise")
            rows(c, "qaRankPraise").filter { it["byUserId"].asLong == me(c) && it["userId"].asLong == c.long("userId") && it["praiseType"].asInt == c.int("praiseType") && it["praiseId"].asLong == c.long("praiseId") }
                .forEach { table.remove(it) }
            if (c.int("type") == 1) {
                table.add(obj("byUserId" to me(c), "userId" to c.long("userId"), "praiseType" to c.int("praiseType"), "praiseId" to c.long("praiseId")))
                val activity = rows(c, "qaActivity").firstOrNull { it["id"].asLong == c.long("praiseId") }
                c.state.table("qaSysMessage").add(obj("id" to c.state.newId(), "userId" to c.long("userId"), "type" to c.int("praiseType") + 3, "isRead" to 0,
                    "createTime" to now(), "messageId" to c.long("praiseId"), "activityName" to activity?.get("name")?.asString, "praiseUserId" to me(c)))
            }
            null
        },
        "answer/getAnswerActivityList" to { c ->
            val all = rows(c, "qaActivity").filter { it["type"].asInt == c.int("type") }.sortedByDescending { it["startTime"].asLong }
            obj("activityList" to Routes.page(all.map { activityView(c, it) }, c), "count" to all.size)
        },
        "answer/getAnswerActivityInfo" to { c -> obj("activityInfo" to activityView(c, activity(c))) },
        "guide/bespeakAnswerActivity" to { c ->
            val a = activity(c)
            if (activityView(c, a)["isBespeak"].asInt == 1) throw ApiError(8, "你已经预约了该活动")
            c.state.table("qaBespeak").add(obj("activityId" to a["id"].asLong, "userId" to me(c), "createTime" to now()))
            null
        },
        "client/shareActivityFront" to { c -> activity(c); null },
        "client/shareActivity" to { c ->
            c.state.table("qaActivityShare").add(obj("activityId" to activity(c)["id"].asLong, "userId" to me(c), "day" to Routes.today()))
            null
        },
        "guide/challengerActivityDeductNum" to { c ->
            val a = activity(c)
            if (now() !in a["startTime"].asLong..a["endTime"].asLong) throw ApiError(8, "活动未开放")
            if (triesLeft(c, a["id"].asLong) <= 0) throw ApiError(419, "今日答题次数已用完")
            c.state.table("qaActivityTry").add(obj("activityId" to a["id"].asLong, "userId" to me(c), "day" to Routes.today()))
            null
        },
        "question/getActivityQuestionList" to { c ->
            val ids = activity(c)["questionIds"].asJsonArray.map { it.asLong }
            obj("questionList" to rows(c, "qaQuestion").filter { it["id"].asLong in ids })
        },
        "guide/challengerArenaMatchActivity" to { c ->
            val a = activity(c)
            val id = c.state.newId()
            c.state.table("qaActivityResult").add(obj("id" to id, "activityId" to a["id"].asLong, "userId" to me(c), "score" to c.int("score"),
                "accuracy" to c.str("accuracy"), "answerTime" to c.str("answerTime"), "question" to c.str("question"), "createTime" to now()))
            a.addProperty("partakeNum", rows(c, "qaActivityResult").filter { it["activityId"].asLong == a["id"].asLong }.map { it["userId"].asLong }.distinct().size)
            val day = java.util.Calendar.getInstance().apply { set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0); set(java.util.Calendar.SECOND, 0) }.timeInMillis / 1000
            obj("rankingNum" to activityRanking(c, a["id"].asLong, day, day + 86399).first { it["userId"].asLong == me(c) }["rankingNum"].asInt)
        },
        "arena/getArenaMatchActivityList" to { c ->
            obj("arenaInfo" to Routes.page(activityRanking(c, c.long("activityId"), c.long("startTime"), c.long("endTime")), c))
        },
        "guide/guideExchangePrize" to { c ->
            val prize = rows(c, "qaUserPrize").firstOrNull { it["userId"].asLong == me(c) && it["prizeId"].asLong == c.long("prizeId") && it["useStatusNum"].asInt > 0 }
                ?: throw ApiError(6, "奖品已兑")
            prize.addProperty("useStatusNum", prize["useStatusNum"].asInt - 1)
            null
        },
        "client/sharePersonalCard" to { c -> c.state.table("qaCardShare").add(obj("userId" to me(c), "createTime" to now())); null },
        "answer/getAnswerConfig" to { c ->
            obj("answerConfig" to rows(c, "qaConfig").first().deepCopy().apply {
                addProperty("partake", rows(c, "qaAnswer").map { it["userId"].asLong }.distinct().size)
                addProperty("ranking", c.state.users.values.count { (it["correctScore"]?.asInt ?: 0) > 0 })
            })
        },
        "question/getQuestionTrainRanking" to { c -> trainRanking(c, 4) },
        "question/getQuestionTrainSpeed" to { c -> trainRanking(c, 5) },
        "question/getRandomQuestionList" to { c ->
            obj("questionList" to rows(c, "qaQuestion").filter { it["type"].asInt == c.int("type") }.shuffled().take(c.int("num")))
        },
        // Practice answers of one category (type 1 laws, 2 ability, 3 destination): each right one adds a point to it and to the total.
        "guide/guideAnswer" to { c ->
            val user = c.user()
            val answers = com.google.gson.JsonParser().parse(c.str("question")).asJsonArray.map { it.asJsonObject }
            answers.forEach { c.state.table("qaAnswer").add(it.deepCopy().apply { addProperty("userId", me(c)); addProperty("createTime", now()) }) }
            val right = answers.count { it["isTrue"].asInt == 1 }
            val train = user["trainAnswer"]?.asJsonArray ?: JsonArray().also { user.add("trainAnswer", it) }
            val entry = train.map { it.asJsonObject }.firstOrNull { it["id"].asInt == c.int("type") }
                ?: obj("id" to c.int("type"), "guideScore" to obj("questionType" to c.int("type"), "score" to 0)).also { train.add(it) }
            entry["guideScore"].asJsonObject.let { it.addProperty("score", it["score"].asInt + right) }
            user.addProperty("correctScore", (user["correctScore"]?.asInt ?: 0) + right)
            user.addProperty("trainTime", now())
            null
        },
        "message/getArenaMessageList" to { c ->
            messages(c, "qaArenaMessage") { m ->
                m.deepCopy().apply {
                    rows(c, "qaArena").firstOrNull { it["id"].asLong == m["arenaId"].asLong }?.let { add("arenaObj", view(c, it)) }
                    add("challengerUserObj", userObj(c, m["challengerUserId"].asLong))
                }
            }
        },
        "message/getArenaSystemMessageList" to { c ->
            messages(c, "qaSysMessage") { m -> m.deepCopy().apply { m["praiseUserId"]?.let { add("praiseUserObj", userObj(c, it.asLong)) } } }
        }
    )
}
