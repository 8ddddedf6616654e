/*
 * Holds observable Compose state for a phone-number code verification flow, with no logic of its
 * own. Each property is backed by snapshot state, so composables that read it recompose when other
 * code changes it.
 */
package ir.ellaro.car

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

class PhoneAuthState {
    var visible by mutableStateOf(false)
    var phone by mutableStateOf("")
    var sentPhone by mutableStateOf("")
    var code by mutableStateOf("")
    var codeStep by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf("")
    var retryAt by mutableLongStateOf(0L)
    var expiresAt by mutableLongStateOf(0L)
    /**
     * Defaults to a 180-second code lifetime and a 6-character code.
     */
    var lifetimeSeconds by mutableIntStateOf(180)
    var codeLength by mutableIntStateOf(6)
    var smsSession by mutableLongStateOf(0L)
    var pendingSms by mutableStateOf("")
    var autoAttempted by mutableStateOf("")
    /**
     * Changes to this map also trigger recomposition in readers.
     */
    val cooldowns: SnapshotStateMap<String, Long> = mutableStateMapOf()
}
