// Stand-in for the app's API server (see ApiServer.kt): the calls of the groups and live commentary jobs.
package apiserver

object GroupRoutes {
    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
    )
}
