/*
 * Enumerates seven art kinds, each a plain constant with no data.
 */
package ir.ellaro.car

enum class ServiceArt { WARNING, PROBLEM, ANALYSIS, POLICE, SERVICE, SUPPORT, RADIO }
