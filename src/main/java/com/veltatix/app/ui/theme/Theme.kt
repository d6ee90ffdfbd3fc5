/*
 * Wraps content in a dark-only Material 3 theme built from the Color.kt palette, with a few text
 * styles replaced. Placing TopSystemsTheme at the root of a screen makes every MaterialTheme
 * lookup beneath it see these colors and styles.
 */
package com.veltatix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Roles not named here keep darkColorScheme's default dark values, so a component that reads an
 * unset role will not get a palette color.
 */
private val TopSystemsColorScheme = darkColorScheme(
    primary = AccentPrimary,
    onPrimary = TextPrimary,
    secondary = AccentTeal,
    onSecondary = BgBase,
    tertiary = AccentSecondary,
    background = BgBase,
    onBackground = TextPrimary,
    surface = BgElevated,
    onSurface = TextPrimary,
    surfaceVariant = BgGlass,
    onSurfaceVariant = TextSecondary,
    error = AccentError,
    onError = TextPrimary,
    outline = BorderGlass,
)

@Composable
fun TopSystemsTheme(content: @Composable () -> Unit) {
    // The typography copies whatever is in scope at the call site, either an enclosing theme's or
    // the library default, and overrides only these five styles; all other styles keep their size,
    // weight and color. Only bodyMedium defaults to the secondary text color, while the other four
    // use the primary one.
    MaterialTheme(
        colorScheme = TopSystemsColorScheme,
        typography = MaterialTheme.typography.copy(
            headlineMedium = TextStyle(
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                color = TextPrimary,
                fontFamily = FontFamily.SansSerif,
            ),
            titleMedium = TextStyle(
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                color = TextPrimary,
                fontFamily = FontFamily.SansSerif,
            ),
            bodyLarge = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                color = TextPrimary,
                fontFamily = FontFamily.SansSerif,
            ),
            bodyMedium = TextStyle(
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                color = TextSecondary,
                fontFamily = FontFamily.SansSerif,
            ),
            labelLarge = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = TextPrimary,
                fontFamily = FontFamily.SansSerif,
            ),
        ),
        content = content,
    )
}
