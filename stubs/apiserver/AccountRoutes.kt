// Stand-in for the app's API server (see ApiServer.kt): the calls of the start, account, push and web pages jobs.
package apiserver

import apiserver.ApiServer.ApiError
import apiserver.Routes.obj
import apiserver.Routes.public
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object AccountRoutes {

    /** The SMS codes the server would send, by "type/mobile" (type 1 register/bind, 2 login, 3 reset). */
    val smsCodes = HashMap<String, String>()

    fun checkCode(mobile: String, code: String?, type: Int) {
        if (code.isNullOrEmpty() || smsCodes["$type/$mobile"] != code) throw ApiError(6, "验证码错误")
    }

    private fun signIn(c: ApiServer.Call, user: JsonObject): JsonObject {
        c.userId = user["userId"].asLong
        return obj("userObj" to public(user), "guideObj" to public(user))
    }

    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
        "smsCode/getMobileCode" to { c ->
            val code = (100000 + java.util.Random().nextInt(900000)).toString()
            smsCodes["${c.int("type")}/${c.str("mobile")}"] = code
            // The code is only printed to this process's standard output, where a test or a
            // developer can read it; no text message goes out to the phone.
            println("SMS to +${c.str("areaCode")} ${c.str("mobile")}: $code")
            null
        },
        "smsCode/validateCode" to { c -> checkCode(c.str("mobile"), c.str("code"), c.int("type")); null },
        "account/register" to { c ->
            val phone = c.str("platformId")
            checkCode(phone, c.str("smsCode"), 1)
            if (c.state.userByPhone(phone) != null) throw ApiError(7, "该手机号已注册")
            signIn(c, c.state.addUser(obj("platformId" to phone, "password" to c.str("password"), "areaCode" to c.str("areaCode"),
                    "userType" to c.int("userType"), "fillInvitationCode" to c.form["fillInvitationCode"], "status" to 1,
                    "lv" to 1, "integral" to "0", "experience" to "0", "balance" to "0.00")))
        },
        "account/changePassword" to { c ->
            val user = c.state.userByPhone(c.str("platformId")) ?: throw ApiError(2, "账号不存在")
            checkCode(c.str("platformId"), c.str("smsCode"), 3)
            user.addProperty("password", c.str("password"))
            null
        },
        "account/wxLogin" to { c ->
            val user = c.state.users.values.firstOrNull { it["openId"]?.asString == c.str("openId") } ?: throw ApiError(123, "未绑定手机号")
            signIn(c, user)
        },
        "account/userBindingTelephone" to { c ->
            val phone = c.str("telephone")
            checkCode(phone, c.str("smsCode"), 1)
            val user = c.state.userByPhone(phone) ?: c.state.addUser(obj("platformId" to phone, "areaCode" to c.str("areaCode"),
                    "userType" to c.int("userType"), "nickName" to c.form["userName"], "status" to 1, "lv" to 1, "integral" to "0", "experience" to "0"))
            user.addProperty("openId", c.str("openId"))
            signIn(c, user)
        },
        "client/getAreaCode" to { c -> c.state.table("areaCodes") },
    )
}
