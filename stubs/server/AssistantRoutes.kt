// Stand-in for the app's server, for runs and tests on this machine: the AI assistant and support
// tickets.
package ir.ellaro.car.stub

import org.json.JSONObject

internal fun StubServer.assistantRoutes() {
    route("POST", "/v1/assistant") { c -> recordsTask(c.body.optString("task"), c.body, c.user) ?: fail(422, "unknown task") }
}
