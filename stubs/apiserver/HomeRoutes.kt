// Stand-in for the app's API server (see ApiServer.kt): the calls of the home tab, community, demands and travel agencies jobs.
package apiserver

object HomeRoutes {
    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
    )
}
