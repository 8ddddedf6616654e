package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ColumnScope.FamilyMemberPhoneContent(member: JSONObject, vm: CarViewModel, car: Record, membersState: MutableState<JSONArray>) {
    // Assigning members writes membersState.value, so the caller holding membersState sees the
    // refetched list.
    var members by membersState
    Text(fa(member.getString("phone")))
    TextButton({
        vm.run {
            // A failed DELETE throws ApiError, so the reload is skipped. request() does not parse the
            // body, so an empty 204 reply counts as success.
            vm.repo.api.request("/v1/vehicles/${car.id}/members/${member.getString("id")}", "DELETE")
            // Reload the member list after removal
            members = vm.repo.api.array("/v1/vehicles/${car.id}/members")
        }
    }) { Text("حذف عضو") }
}
