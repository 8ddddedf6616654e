package ir.ellaro.car

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    lateinit var storePayments: StorePayments
        private set

    override fun onDestroy() {
        // The check keeps a destroy that happens before onCreate assigns the field from throwing.
        if (::storePayments.isInitialized) storePayments.close()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storePayments = StorePayments(this, (application as CarApp).repo)
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.light(0, 0), navigationBarStyle = SystemBarStyle.light(0, 0))
        // restored is true only when the activity is recreated from saved state.
        setContent { CarTheme { MotyarEntry(restored = savedInstanceState != null, openMusic = intent?.getBooleanExtra("open_music", false) == true) } }
    }
}
