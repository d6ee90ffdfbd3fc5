package com.veltatix.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.veltatix.app.ui.theme.AccentPrimary
import com.veltatix.app.ui.theme.AccentSecondary
import com.veltatix.app.ui.theme.AccentTeal
import com.veltatix.app.ui.theme.BgBase
import com.veltatix.app.ui.theme.TextMuted
import com.veltatix.app.ui.theme.TextPrimary
import com.veltatix.app.ui.theme.TextSecondary

private val pages = listOf(
    "Защищённый интернет" to "Весь трафик шифруется, а ваш IP-адрес скрыт — дома, в поездках и в открытых сетях Wi‑Fi.",
    "Подключение в одно касание" to "Выберите сервер и нажмите «Подключить». Kill Switch и раздельное туннелирование настраиваются в настройках.",
)

@Composable
fun OnboardingScreen(pageIndex: Int, onNext: () -> Unit) {
    val page = pageIndex.coerceIn(0, pages.lastIndex)
    val (title, text) = pages[page]
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF12162A), BgBase, Color(0xFF0A0A10))))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            color = TextPrimary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge,
            color = TextSecondary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier.semantics { contentDescription = "Страница ${page + 1} из ${pages.size}" },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            pages.indices.forEach { i ->
                Box(
                    Modifier
                        .size(width = if (i == page) 24.dp else 8.dp, height = 8.dp)
                        .background(if (i == page) AccentPrimary else TextMuted, CircleShape),
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onNext,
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
                    text = if (page == 0) "Далее" else "Начать",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                    color = BgBase,
                )
            }
        }
    }
}
