// Stand-in for the app's API server (see ApiServer.kt): the server's data, kept in memory. Starts from
// the seed file's collections (what other users publish); the app's calls change it.
package apiserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID

class State(seed: JsonObject) {

    /** Every account, by userId; the password and telephone are kept with it. */
    val users = LinkedHashMap<Long, JsonObject>()

    val sessions = HashMap<String?, Long>()

    /** The other collections of the seed file, by name (configData, version, ...). */
    val tables = HashMap<String, JsonArray>()

    /** Days on which a user signed in: "userId/yyyy-MM-dd". */
    val signs = HashSet<String>()

    private var nextId = 100000L

    init {
        seed.entrySet().forEach { (name, value) ->
            if (name == "users") value.asJsonArray.forEach { addUser(it.asJsonObject) }
            else tables[name] = value.asJsonArray
        }
    }

    fun table(name: String): JsonArray = tables.getOrPut(name) { JsonArray() }

    fun newId() = nextId++

    fun addUser(user: JsonObject): JsonObject {
        if (!user.has("userId")) user.addProperty("userId", newId())
        val id = user["userId"].asLong
        nextId = maxOf(nextId, id + 1)
        // The IM stand-in takes the user id from the token.
        user.addProperty("ryToken", "$id:im")
        // What the app reads as always there: an avatar the upload host serves, and an invitation code of its own.
        if (!user.has("icon")) user.addProperty("icon", "http://${System.getProperty("guide.upload.host", "127.0.0.1")}/${qiniuhost.UploadServer.AVATAR}")
        if (!user.has("myInvitationCode")) user.addProperty("myInvitationCode", "$id")
        users[id] = user
        return user
    }

    fun userByPhone(phone: String) = users.values.firstOrNull { it["platformId"]?.asString == phone }

    fun openSession(userId: Long): String = UUID.randomUUID().toString().also { sessions[it] = userId }
}
