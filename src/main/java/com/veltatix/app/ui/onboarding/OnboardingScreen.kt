/*
 * Shows one page of a two-page intro, chosen by pageIndex: a title, a body text, a row of page
 * dots and a button. The page number lives with the caller. The button only calls onNext, and the
 * caller decides whether to advance or leave the intro.
 */
package com.veltatix.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.veltatix.app.ui.common.GradientButton
import com.veltatix.app.ui.common.screenBackground
import com.veltatix.app.ui.theme.AccentPrimary
import com.veltatix.app.ui.theme.TextMuted
import com.veltatix.app.ui.theme.TextPrimary
import com.veltatix.app.ui.theme.TextSecondary

/**
 * Each pair is a title and its body text. The dots and the page count in the description follow
 * this list's size, while the button label only tests for page 0.
 */
private val pages = listOf(
    "Защищённый интернет" to "Весь трафик шифруется, а ваш IP-адрес скрыт — дома, в поездках и в открытых сетях Wi‑Fi.",
    "Подключение в одно касание" to "Выберите сервер и нажмите «Подключить». Kill Switch и раздельное туннелирование настраиваются в настройках.",
)

@Composable
fun OnboardingScreen(pageIndex: Int, onNext: () -> Unit) {
    // Clamps out-of-range input: 5 shows the last page (index 1) and -1 shows the first.
    val page = pageIndex.coerceIn(0, pages.lastIndex)
    val (title, text) = pages[page]
    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenBackground()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The two weighted spacers split the free height equally, centring the texts between the
        // top edge and the dots.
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
        // The description is set on the row, so the dots are announced as one phrase such as page
        // 1 of 2.
        Row(
            modifier = Modifier.semantics { contentDescription = "Страница ${page + 1} из ${pages.size}" },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The current page's dot is 24.dp wide in the accent colour; the rest are 8.dp circles
            // in the muted colour.
            pages.indices.forEach { i ->
                Box(
                    Modifier
                        .size(width = if (i == page) 24.dp else 8.dp, height = 8.dp)
                        .background(if (i == page) AccentPrimary else TextMuted, CircleShape),
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        // Page 0 shows a label for moving on and any later page one for starting; both call the
        // same onNext.
        GradientButton(if (page == 0) "Далее" else "Начать", onNext)
    }
}
