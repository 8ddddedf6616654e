package ir.ellaro.car

import androidx.compose.runtime.MutableState

@Suppress("SpellCheckingInspection")
/**
 * کد دعوت خانواده را برای خودرو از سرور می‌گیرد و در این state نگه می‌دارد.
 */
internal suspend fun sendInvite(vm: CarViewModel, car: Record, invite: MutableState<String>) {
    // The value is set only after the request succeeds; a failure keeps the previous code.
    invite.value = vm.repo.api.call("/v1/vehicles/${car.id}/invite", "POST").getString("code")
}
