package cz.fenlezo.mobile

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

// The app's colours, read from the light or dark scheme that MainActivity sets.
val appBackground: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.background
val appSurface: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surface
val appSurfaceSoft: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surfaceVariant
val appBorder: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.outlineVariant
val appText: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurface
val appTextPrimary: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurface
val appTextSecondary: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant
val appMuted: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.outline
val appPurple: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.primary
val appError: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.error
