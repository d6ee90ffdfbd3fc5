/*
 * Shows the screen for a signed-in user with no active subscription. It has a card explaining
 * that, a button that opens the VPN site through openWebsite, and a button that hands control back
 * to the caller through onLogout.
 */
package com.veltatix.app.ui.gate

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.veltatix.app.ui.common.GlassCard
import com.veltatix.app.ui.common.GradientButton
import com.veltatix.app.ui.common.screenBackground
import com.veltatix.app.ui.theme.TextMuted
import com.veltatix.app.ui.theme.TextPrimary
import com.veltatix.app.ui.theme.TextSecondary
import com.veltatix.app.util.openWebsite

@Composable
fun SubscriptionGateScreen(vpnSiteUrl: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    // Arrangement.Center with fillMaxSize centres the card and both buttons vertically as one
    // block.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenBackground()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // The 12.dp spacing separates the heading from the explanation inside the card.
        GlassCard(spacing = 12.dp) {
            Text("Нет активной подписки", style = MaterialTheme.typography.headlineMedium, color = TextPrimary)
            Text(
                "Чтобы пользоваться VPN, оформите или продлите подписку на сайте. " +
                    "После оплаты нажмите «Выйти» и войдите снова.",
                style = MaterialTheme.typography.bodyMedium,
                color = TextSecondary,
            )
        }
        Spacer(Modifier.height(24.dp))
        // Opening the site needs the Context read from LocalContext at the top of the composable.
        // The button is never in the loading state here.
        GradientButton("Перейти на сайт", { openWebsite(context, vpnSiteUrl) })
        Spacer(Modifier.height(12.dp))
        // Matches GradientButton's 56.dp height and 20.dp corners, but with an outline instead of
        // a fill; it only calls onLogout.
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(20.dp),
            border = BorderStroke(1.dp, TextMuted),
        ) {
            Text("Выйти", style = MaterialTheme.typography.labelLarge, color = TextPrimary)
        }
    }
}
