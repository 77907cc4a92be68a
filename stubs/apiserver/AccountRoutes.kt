// Stand-in for the app's API server (see ApiServer.kt): the calls of the start, account, push and web pages jobs.
package apiserver

object AccountRoutes {
    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
    )
}
