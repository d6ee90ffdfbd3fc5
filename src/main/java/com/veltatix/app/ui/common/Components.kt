/*
 * Shared pieces for the app's screens: a gradient background modifier, a rounded translucent card
 * that stacks its content in a column, and a full-width button. The button's fill is a gradient
 * drawn by an inner box rather than by the button itself. Colours come from the theme, and callers
 * supply the content and click callbacks.
 */
package com.veltatix.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veltatix.app.ui.theme.AccentPrimary
import com.veltatix.app.ui.theme.AccentSecondary
import com.veltatix.app.ui.theme.AccentTeal
import com.veltatix.app.ui.theme.BgBase
import com.veltatix.app.ui.theme.BgGlass
import com.veltatix.app.ui.theme.BorderGlass

/** The screens' background, the same vertical gradient as the home screen's. */
fun Modifier.screenBackground(): Modifier =
    background(Brush.verticalGradient(listOf(Color(0xFF12162A), BgBase, Color(0xFF0A0A10))))

/** A glass card like the home screen's. */
@Composable
fun GlassCard(spacing: Dp = 8.dp, content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the fill takes the 20.dp rounded shape. The border uses the
    // same shape, and padding sits inside it, so content starts 20.dp in from the edge. spacing
    // sets the gap between the card's children.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(BgGlass)
            .border(1.dp, BorderGlass, RoundedCornerShape(20.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** The full-width gradient button; while loading it shows a spinner instead of its text and takes no taps. */
@Composable
fun GradientButton(text: String, onClick: () -> Unit, loading: Boolean = false) {
    // The button's container is transparent when enabled and when disabled, and its content
    // padding is zero. So the gradient box fills the whole 56.dp button and stays visible while
    // loading. enabled = !loading is what blocks taps.
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, disabledContainerColor = Color.Transparent),
        contentPadding = PaddingValues(0.dp),
    ) {
        // alpha is applied before background, so while loading the gradient and the spinner are
        // both drawn at 60% opacity.
        Box(
            Modifier
                .fillMaxSize()
                .alpha(if (loading) 0.6f else 1f)
                .background(Brush.horizontalGradient(listOf(AccentTeal, AccentPrimary, AccentSecondary))),
            contentAlignment = Alignment.Center,
        ) {
            if (loading) {
                CircularProgressIndicator(Modifier.size(24.dp), color = BgBase, strokeWidth = 2.dp)
            } else {
                Text(text, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = BgBase)
            }
        }
    }
}
