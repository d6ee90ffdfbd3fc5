package com.veltatix.app.ui.gate

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veltatix.app.ui.theme.AccentPrimary
import com.veltatix.app.ui.theme.AccentSecondary
import com.veltatix.app.ui.theme.AccentTeal
import com.veltatix.app.ui.theme.BgBase
import com.veltatix.app.ui.theme.BgGlass
import com.veltatix.app.ui.theme.BorderGlass
import com.veltatix.app.ui.theme.TextMuted
import com.veltatix.app.ui.theme.TextPrimary
import com.veltatix.app.ui.theme.TextSecondary
import com.veltatix.app.util.openWebsite

@Composable
fun SubscriptionGateScreen(vpnSiteUrl: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF12162A), BgBase, Color(0xFF0A0A10))))
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(BgGlass)
                .border(1.dp, BorderGlass, RoundedCornerShape(20.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Нет активной подписки", style = MaterialTheme.typography.headlineMedium, color = TextPrimary)
            Text(
                "Чтобы пользоваться VPN, оформите или продлите подписку на сайте. " +
                    "После оплаты нажмите «Выйти» и войдите снова.",
                style = MaterialTheme.typography.bodyMedium,
                color = TextSecondary,
            )
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { openWebsite(context, vpnSiteUrl) },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            contentPadding = PaddingValues(0.dp),
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.horizontalGradient(listOf(AccentTeal, AccentPrimary, AccentSecondary))),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Перейти на сайт",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = BgBase,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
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
