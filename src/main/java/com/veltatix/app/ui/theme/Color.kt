/*
 * Fixed ARGB palette that Theme.kt maps onto Material color roles; nothing here changes at
 * runtime.
 */
package com.veltatix.app.ui.theme

import androidx.compose.ui.graphics.Color

val BgBase = Color(0xFF0D0D12)
val BgElevated = Color(0xFF12121A)
/**
 * A leading byte below FF makes this and BorderGlass translucent, so layers beneath show through.
 */
val BgGlass = Color(0xA6161620)

val AccentPrimary = Color(0xFF4F7CFF)
val AccentPrimaryBright = Color(0xFF6B93FF)
val AccentSecondary = Color(0xFF7C5CFF)
val AccentTeal = Color(0xFF2DD4BF)
val AccentCyan = Color(0xFF22D3EE)
val AccentSuccess = Color(0xFF34D399)
val AccentError = Color(0xFFF87171)

val TextPrimary = Color(0xFFF4F4F8)
val TextSecondary = Color(0xFF9CA3B8)
val TextMuted = Color(0xFF6B7289)

val BorderGlass = Color(0x14FFFFFF)
