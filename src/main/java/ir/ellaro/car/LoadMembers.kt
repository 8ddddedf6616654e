package ir.ellaro.car

import androidx.compose.runtime.MutableState
import org.json.JSONArray

@Suppress("SpellCheckingInspection")
/**
 * فهرست اعضای خودرو را از سرور می‌گیرد و در این state نگه می‌دارد.
 */
internal suspend fun loadMembers(vm: CarViewModel, car: Record, members: MutableState<JSONArray>) {
    // The list is replaced only on success; a failed request keeps the earlier member list.
    members.value = vm.repo.api.array("/v1/vehicles/${car.id}/members")
}
