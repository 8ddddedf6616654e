/*
 * Refreshes through vm.repo and then sets the status, so a throwing refresh leaves the status
 * unchanged.
 */
package ir.ellaro.car

class RefreshAccountAction(private val vm: CarViewModel) {
    suspend operator fun invoke() {
        vm.repo.refresh()
        vm.status = "وضعیت حساب به‌روز شد"
    }
}
