// Stand-in for the app's API server (see ApiServer.kt): the calls of the profile, driver certification and messages jobs.
package apiserver

import apiserver.ApiServer.ApiError
import apiserver.Routes.obj
import apiserver.Routes.public
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal

/**
 * Maps request paths to handlers over state tables, mostly filtered to the calling user's id:
 * messages, pay password, bank cards, withdrawals, orders, points, follows, join requests,
 * certification, settings, feedback and deregistration. Each message category gets its own list
 * route, and every row on the returned page is marked read. A withdrawal checks, in order, the
 * bound card, the pay password, the 100 minimum and the funds. It then deducts with rounding down
 * to two places, puts the log row first and posts a balance message through notify. Order routes
 * change status only from the listed statuses, else code 17.
 */
object ProfileRoutes {

    /** The bank of a card number, by its first digits (the server's card-BIN table). */
    private val banks = listOf("622202" to "工商银行", "622588" to "招商银行", "621700" to "建设银行", "622848" to "农业银行",
            "621661" to "中国银行", "622622" to "民生银行")

    private fun rows(c: ApiServer.Call, table: String) =
            c.state.table(table).map { it.asJsonObject }.filter { it["userId"].asLong == c.user()["userId"].asLong }

    private fun page(list: List<JsonObject>, c: ApiServer.Call) = list.drop(c.int("startIndex")).take(c.int("num"))

    private fun card(c: ApiServer.Call) = rows(c, "bankCards").firstOrNull { it["isBinding"].asInt == 1 }

    private fun money(v: BigDecimal) = v.setScale(2, BigDecimal.ROUND_DOWN).toPlainString()

    private fun log(c: ApiServer.Call, table: String, field: String, type: Int, amount: BigDecimal, content: String) {
        val row = obj("id" to c.state.newId(), "userId" to c.user()["userId"].asLong, "type" to type, field to money(amount),
                "content" to content, "createTime" to System.currentTimeMillis() / 1000)
        val list = JsonArray().apply { add(row); addAll(c.state.table(table)) }
        c.state.tables[table] = list
    }

    /** The message categories: the key in getMessageList's answer, the path of each category's list. */
    private val categories = mapOf("groupUpdate" to "getGroupUpdateMessageList", "evaluation" to "getEvaluationMessageList",
            "system" to "getSystemMessageList", "order" to "getOrderMessageList", "demand" to "getDemandMessageList",
            "focus" to "getFocusMessageList", "balance" to "getBalanceMessageList", "community" to "getCommunityMessageList")

    /** My messages of [category], newest first (the later one first within a second). */
    private fun messages(c: ApiServer.Call, category: String) =
            rows(c, "messages").filter { it["category"].asString == category }.sortedWith(compareByDescending<JsonObject> { it["createTime"].asLong }.thenByDescending { it["id"].asLong })

    /** Leaves a message for [userId] in [category]. */
    fun notify(state: State, userId: Long, category: String, message: JsonObject) {
        message.addProperty("id", state.newId())
        message.addProperty("userId", userId)
        message.addProperty("category", category)
        message.addProperty("isRead", 0)
        message.addProperty("createTime", System.currentTimeMillis() / 1000)
        state.table("messages").add(message)
    }

    /** Order statuses each order-list tab shows: 1 unpaid, 2 paid, 4 refunds (0 shows all). */
    private val orderTabs = mapOf(1 to setOf(1, 2), 2 to setOf(3), 4 to setOf(5, 6, 8, 9, 11))

    private fun myOrders(c: ApiServer.Call) =
            c.state.table("orders").map { it.asJsonObject }.filter { it["guideId"].asString == c.user()["userId"].asString }

    /** My order [no], which must be in one of [from] statuses to change. */
    private fun order(c: ApiServer.Call, vararg from: Int): JsonObject {
        val order = myOrders(c).firstOrNull { it["order_no"].asString == c.str("order_no") } ?: throw ApiError(16, "订单不存在")
        if (from.isNotEmpty() && order["orderStatus"].asInt !in from) throw ApiError(17, "订单状态已变化")
        return order
    }

    private fun setPayPassword(c: ApiServer.Call): Any? {
        val pwd = c.str("payPassword")
        if (!pwd.matches(Regex("\\d{6}"))) throw ApiError(6, "交易密码须为6位数字")
        c.user().addProperty("payPassword", pwd)
        return null
    }

    val routes: Map<String, (ApiServer.Call) -> Any?> = categories.map { (category, path) ->
        "message/$path" to { c: ApiServer.Call ->
            val list = page(messages(c, category), c)
            list.forEach { it.addProperty("isRead", 1) }
            obj("messageList" to list)
        }
    }.toMap() + mapOf(
        "message/getMessageList" to { c -> obj("messageList" to obj(*categories.keys.map { it to messages(c, it).take(1) }.toTypedArray())) },
        "client/getPayPasswordStateWithUserId" to { c ->
            obj("isPayPassword" to if (c.user().has("payPassword")) 1 else 0)
        },
        "client/setPayPassword" to { c -> setPayPassword(c) },
        "client/changePayPassword" to { c ->
            AccountRoutes.checkCode(c.str("platformId"), c.str("smsCode"), 3)
            setPayPassword(c)
        },
        "guide/getBankInfo" to { c -> obj("bankInfo" to listOfNotNull(card(c))) },
        "guide/userBindingBank" to { c ->
            val no = c.str("card_no")
            val bank = banks.firstOrNull { no.startsWith(it.first) }?.second ?: throw ApiError(7, "无法识别的银行卡号")
            if (c.str("realName") != c.user()["realName"]?.asString) throw ApiError(8, "持卡人与实名信息不一致")
            rows(c, "bankCards").forEach { it.addProperty("isBinding", 0) }
            c.state.table("bankCards").add(obj("id" to c.state.newId(), "userId" to c.user()["userId"].asLong, "bankName" to bank,
                    "cardType" to "储蓄卡", "card_no" to no, "realName" to c.str("realName"), "mobile" to c.str("mobile"),
                    "isBinding" to 1, "createTime" to System.currentTimeMillis() / 1000))
            obj("bankName" to bank, "cardType" to "储蓄卡")
        },
        "guide/unBundlingBank" to { c ->
            val card = card(c)?.takeIf { it["card_no"].asString == c.str("card_no") } ?: throw ApiError(9, "未绑定该银行卡")
            card.addProperty("isBinding", 0)
            null
        },
        "guide/createCashOrder" to { c ->
            val user = c.user()
            val field = if (c.int("cashType") == 2) "bonus" else "balance"
            val amount = BigDecimal(c.str("amount"))
            val have = BigDecimal(user[field]?.asString ?: "0")
            val bank = card(c) ?: throw ApiError(9, "请先绑定银行卡")
            if (!user.has("payPassword")) throw ApiError(10, "请先设置交易密码")
            if (user["payPassword"].asString != c.str("payPassword")) throw ApiError(11, "交易密码错误")
            if (amount < BigDecimal(100)) throw ApiError(12, "提现金额不得少于100元")
            if (amount > have) throw ApiError(13, "余额不足")
            user.addProperty(field, money(have - amount))
            if (field == "bonus") user.addProperty("isCashBonus", 1)
            val tail = bank["card_no"].asString.takeLast(4)
            log(c, if (field == "bonus") "bonusLog" else "balanceLog", field, 1, amount, "提现至${bank["bankName"].asString}($tail)")
            notify(c.state, user["userId"].asLong, "balance", obj("messageType" to 3, "cashStatus" to 1,
                    "cashInfo" to obj("id" to c.state.newId(), "amount" to money(amount), "bankName" to bank["bankName"].asString,
                            "card_no" to bank["card_no"].asString, "status" to 1, "createTime" to System.currentTimeMillis() / 1000)))
            null
        },
        "client/getUserBalanceLog" to { c -> obj("balanceList" to page(rows(c, "balanceLog"), c)) },
        "client/getUserBonusLog" to { c -> obj("bonusList" to page(rows(c, "bonusLog"), c)) },
        "order/getOrderList" to { c ->
            val tab = orderTabs[c.int("status")]
            obj("orderList" to page(myOrders(c).filter { tab == null || it["orderStatus"].asInt in tab }
                    .sortedByDescending { it["orderTime"].asLong }, c))
        },
        "order/getOrderInfo" to { c -> obj("orderInfo" to order(c)) },
        "guide/guideAgreeOrRefuseOrder" to { c ->
            val order = order(c, 1)
            if (c.int("type") == 1) order.addProperty("orderStatus", 2)
            else order.apply { addProperty("orderStatus", 4); addProperty("refuseReason", c.str("refuseReason")) }
            null
        },
        "guide/guideCancelOrder" to { c ->
            order(c, 2).apply { addProperty("orderStatus", 0); addProperty("cancelReason", c.str("cancelReason")) }
            null
        },
        "guide/guideApplyRefund" to { c ->
            val order = order(c, 3, 9)
            val num = (order["refundNum"]?.asInt ?: 0) + 1
            order.addProperty("orderStatus", 6)
            order.addProperty("refundNum", num)
            // the order's refunds, the latest first: the reason asked with (refundReason1) and, once refused, why (refundReason2)
            order.add("refund", JsonArray().apply { add(obj("refundReason1" to c.str("refundReason"))); order["refund"]?.let { addAll(it.asJsonArray) } })
            null
        },
        "guide/getGuideIntegral" to { c ->
            val user = c.user()
            val signed = "${user["userId"].asLong}/${Routes.today()}" in c.state.signs
            val shared = rows(c, "shareLog").any { it["day"].asString == Routes.today() }
            obj("guideIntegral" to public(user).apply {
                add("sign", obj("type" to if (signed) 0 else 1))
                addProperty("isShare", if (shared) 1 else 0)
                addProperty("isSignUp", 0)
                addProperty("integralNum", (if (signed) 3 else 0) + (if (shared) 3 else 0))
                addProperty("integralMax", 6)
            })
        },
        "client/setShareLog" to { c ->
            val user = c.user()
            if (rows(c, "shareLog").none { it["day"].asString == Routes.today() }) {
                c.state.table("shareLog").add(obj("userId" to user["userId"].asLong, "day" to Routes.today(), "content" to c.str("content")))
                user.addProperty("integral", ((user["integral"]?.asString ?: "0").toFloat().toInt() + 3).toString())
            }
            null
        },
        "client/getFocusList" to { c ->
            val mine = c.state.table("focus").map { it.asJsonObject }.filter { it["userId"].asLong == c.user()["userId"].asLong }
            obj("count" to mine.size, "guideList" to page(mine.mapNotNull { c.state.users[it["focusId"].asLong] }.map(::public), c))
        },
        "guide/getFocusMyList" to { c ->
            val fans = c.state.table("focus").map { it.asJsonObject }.filter { it["focusId"].asLong == c.user()["userId"].asLong }
            val follows = c.state.table("focus").map { it.asJsonObject }
            obj("count" to fans.size, "focusMyList" to page(fans.mapNotNull { c.state.users[it["userId"].asLong] }.map { fan ->
                val back = follows.any { it["userId"] == c.user()["userId"] && it["focusId"] == fan["userId"] }
                obj("userId" to fan["userId"].asLong, "userType" to fan["userType"].asInt,
                        "guideInfo" to public(fan).apply { addProperty("isFocus", if (back) "1" else "0") })
            }, c))
        },
        "guide/guideAgreeOrRefuseApply" to { c ->
            val msg = rows(c, "messages").firstOrNull { it["apply"]?.asJsonObject?.get("id")?.asLong == c.long("applyId") }
                    ?: throw ApiError(18, "申请不存在")
            val apply = msg["apply"].asJsonObject
            if ((apply["opType"]?.asInt ?: 0) != 0) throw ApiError(19, "申请已处理")
            val group = c.state.table("groups").map { it.asJsonObject }.firstOrNull { it["groupId"].asString == apply["groupId"].asString }
                    ?: throw ApiError(20, "旅游团不存在")
            if (group["groupOwner"].asLong != c.user()["userId"].asLong) throw ApiError(21, "只有团长可以处理申请")
            if (c.int("type") == 1) (group["visitors"] as? JsonArray ?: JsonArray().also { group.add("visitors", it) }).add(apply["userId"].asLong)
            apply.addProperty("opType", c.int("type"))
            null
        },
        "guide/guideCertificate" to { c ->
            val user = c.user()
            listOf("realName", "identityNum", "legallyNumber", "legallyLanguages", "legallyPhotos", "other").forEach { user.addProperty(it, c.str(it)) }
            listOf("tourStartTime", "legallyTime", "birthday").forEach { user.addProperty(it, c.long(it)) }
            user.addProperty("status", 2)
            null
        },
        "guide/carCertificate1" to { c ->
            val user = c.user()
            val info = user.getAsJsonObject("carInfo") ?: obj("userId" to user["userId"].asLong).also { user.add("carInfo", it) }
            com.google.gson.JsonParser().parse(c.str("modData")).asJsonObject.entrySet().forEach { (k, v) -> info.add(k, v) }
            info.addProperty("status", c.int("status"))
            // the last step submits the wizard; a change to a submitted certification is reviewed again
            if (c.int("status") == 7 || (user["carStatus"]?.asInt ?: 1) != 1) user.addProperty("carStatus", 2)
            null
        },
        "client/getCarType" to { c -> obj("carType" to c.state.table("carTypes")) },
        "client/setUserSetup" to { c ->
            val setup = c.user().getAsJsonArray("userSetup") ?: JsonArray().also { c.user().add("userSetup", it) }
            setup.removeAll { it.asJsonObject["setupType"].asInt == c.int("setupType") }
            setup.add(obj("setupType" to c.int("setupType"), "content" to c.str("content")))
            null
        },
        "client/userFeedback" to { c ->
            val text = c.str("content").trim()
            if (text.length < 5) throw ApiError(14, "内容不得少于5个字")
            c.state.table("feedback").add(obj("userId" to c.user()["userId"].asLong, "content" to text))
            null
        },
        "account/unRegisterUser" to { c ->
            val user = c.user()
            if (listOf("balance", "bonus").any { BigDecimal(user[it]?.asString ?: "0").signum() > 0 }) throw ApiError(15, "账户仍有余额或奖励金未提现")
            c.state.users.remove(user["userId"].asLong)
            c.state.sessions.values.removeIf { it == user["userId"].asLong }
            null
        }
    )
}
