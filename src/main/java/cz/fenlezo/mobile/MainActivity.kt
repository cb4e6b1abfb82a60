/*
 * Starts the app's UI and its background order checks. On each creation it first ensures the
 * notification channel exists and hands scheduling to NotificationScheduler. On Android 13+ it
 * then asks for notification permission if it is missing. Finally it builds a single AppState and
 * wraps FenleZoApp in a Material theme whose colour scheme follows that state's theme.
 */
package cz.fenlezo.mobile

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat

/** Hlavní aktivita mobilní aplikace s Compose UI, navigací a motivem. */
class MainActivity : ComponentActivity() {
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. The result is ignored: NotificationHelper.show checks the
     * permission again each time it posts, so a denial just means nothing is shown.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Creating the channel before scheduling ensures it exists even if a check runs at once.
        // show also recreates it, so the order here is not strictly required.
        NotificationHelper.createChannel(this)
        NotificationScheduler.schedule(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            // remember keeps one AppState across recompositions, but not across activity
            // recreation. It gets the application context, so the state holds no reference to this
            // activity.
            val state = remember { AppState(applicationContext) }
            // Any theme value other than AppTheme.LIGHT selects the dark scheme.
            val dark = state.appTheme != AppTheme.LIGHT
            val scheme = if (dark) {
                darkColorScheme(
                    primary = Color(0xFFB35CFF),
                    onPrimary = Color.White,
                    primaryContainer = Color(0xFF35205E),
                    onPrimaryContainer = Color(0xFFF4E9FF),
                    secondary = Color(0xFF25E77A),
                    onSecondary = Color(0xFF00210D),
                    background = Color(0xFF050910),
                    onBackground = Color(0xFFF4F6FA),
                    surface = Color(0xFF0D141E),
                    onSurface = Color(0xFFF4F6FA),
                    surfaceVariant = Color(0xFF111A25),
                    onSurfaceVariant = Color(0xFFAAB4C2),
                    error = Color(0xFFFF6B7A),
                    onError = Color.White,
                    outline = Color(0xFF738092),
                    outlineVariant = Color(0xFF1B2734),
                )
            } else {
                lightColorScheme(
                    primary = Color(0xFF7A2FD0),
                    onPrimary = Color.White,
                    primaryContainer = Color(0xFFEEDCFF),
                    onPrimaryContainer = Color(0xFF2C0050),
                    secondary = Color(0xFF078A47),
                    onSecondary = Color.White,
                    background = Color(0xFFF5F7FB),
                    onBackground = Color(0xFF151922),
                    surface = Color.White,
                    onSurface = Color(0xFF151922),
                    surfaceVariant = Color(0xFFF0F3F8),
                    onSurfaceVariant = Color(0xFF596476),
                    error = Color(0xFFBA1A1A),
                    onError = Color.White,
                    outline = Color(0xFF7B8798),
                    outlineVariant = Color(0xFFD9E0EA),
                )
            }
            // Every composable inside FenleZoApp reads its colours from this scheme. Changing
            // appTheme recomposes here and swaps the palette.
            MaterialTheme(colorScheme = scheme) { FenleZoApp(state) }
        }
    }
}
