// Stand-in for the app's API server (see ApiServer.kt): the calls of the profile, driver certification and messages jobs.
package apiserver

object ProfileRoutes {
    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
    )
}
