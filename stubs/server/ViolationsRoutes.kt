// Stand-in for the app's server, for runs and tests on this machine: the traffic-fine enquiry.
package ir.ellaro.car.stub

internal fun StubServer.violationsRoutes() {
}
