/*
 * Rechecks a browser payment on the server, refreshes the repository, and shows the returned
 * message.
 */
package ir.ellaro.car

import org.json.JSONObject

suspend fun recheckPayment(vm: CarViewModel) {
    val r =
            vm.repo.api.call("/v1/payments/recheck", "POST", JSONObject()) as
                    JSONObject
    vm.repo.refresh()
    vm.status = r.optString("message")
}
