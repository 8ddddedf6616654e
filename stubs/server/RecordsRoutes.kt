// Stand-in for the app's server, for runs and tests on this machine: the feature flags, and the
// endpoints of the car and record forms.
package ir.ellaro.car.stub

import org.json.JSONObject

internal fun StubServer.recordsRoutes() {
    // Both features are on here; the app still gates them on sign-in.
    route("GET", "/v1/features", auth = false) { JSONObject().put("car_image", true).put("violations", true) }
}

/** The assistant tasks of the record forms (POST /v1/assistant); null for any other task. */
internal fun StubServer.recordsTask(task: String, body: JSONObject, user: User): JSONObject? = null
