/*
 * Shows a guest the sign-in prompt on the support screen; its single button asks the view model to
 * open the mobile login.
 */
package ir.ellaro.car

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.SupportSignIn(vm: CarViewModel) {
    Heading("برای پیگیری تیکت وارد شو")
    Small("تیکت به حساب تو متصل است و پاسخ‌ها در همین صفحه نمایش داده می‌شوند.")
    // This screen's only action is opening the mobile login.
    Primary("ورود با موبایل", Icons.Rounded.PhoneIphone) { vm.showLogin() }
}
