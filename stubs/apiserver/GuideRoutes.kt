// Stand-in for the app's API server (see ApiServer.kt): the calls of the guides, schedules, trips and Q&A jobs.
package apiserver

object GuideRoutes {
    val routes: Map<String, (ApiServer.Call) -> Any?> = mapOf(
    )
}
