/*
 * Enumerates fifteen named scenes, from GARAGE to RADIO, with no data attached.
 */
package ir.ellaro.car

enum class RoadScene {
    GARAGE, SERVICE, ANALYSIS, SUPPORT, TRIP,
    FAMILY, POLICY, FUEL, PROBLEM, HISTORY,
    COSTS, ACCOUNT, PLUS, SETTINGS, RADIO,
}
