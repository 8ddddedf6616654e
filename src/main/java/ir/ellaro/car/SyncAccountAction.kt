/*
 * Runs vm.repo.sync; a positive returned count gives a message with fa(count), and zero gives the
 * done message.
 */
package ir.ellaro.car

class SyncAccountAction(private val vm: CarViewModel) {
    suspend operator fun invoke() {
        val count = vm.repo.sync()
        vm.status = if (count > 0) "${fa(count)} تغییر نیاز به بررسی دارد" else "همگام‌سازی انجام شد"
    }
}
