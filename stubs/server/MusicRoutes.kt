// Stand-in for the app's server, for runs and tests on this machine: the music endpoints.
package ir.ellaro.car.stub

internal fun StubServer.musicRoutes() {
}
