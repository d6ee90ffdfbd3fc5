/*
 * Draws the main VPN screen from a single HomeUiState snapshot and sends every user action back
 * through the callback parameters, so the file itself holds no state. HomeScreen works out whether
 * the tunnel is connected and passes that flag, with the kill-switch flag, into the status orb,
 * the three info cards and the connect button. Each private composable only reads the values it is
 * given. The status text comes from the two plain functions at the end of the file.
 */
package com.veltatix.app.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.veltatix.app.ui.common.screenBackground
import com.veltatix.app.ui.theme.AccentCyan
import com.veltatix.app.ui.theme.AccentError
import com.veltatix.app.ui.theme.AccentPrimary
import com.veltatix.app.ui.theme.AccentSecondary
import com.veltatix.app.ui.theme.AccentTeal
import com.veltatix.app.ui.theme.BgBase
import com.veltatix.app.ui.theme.BgElevated
import com.veltatix.app.ui.theme.BgGlass
import com.veltatix.app.ui.theme.BorderGlass
import com.veltatix.app.ui.theme.TextPrimary
import com.veltatix.app.ui.theme.TextSecondary

import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Status

/**
 * Recomposes whenever the caller passes a new state. Tapping the connect button, the server card
 * or a header icon only calls the matching lambda, so any change to the screen must arrive as a
 * new HomeUiState.
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    onConnectToggle: () -> Unit,
    onOpenServers: () -> Unit,
    onOpenSettings: () -> Unit,
    onLogout: () -> Unit
) {
    // Only Status.Started counts as connected, so Starting and Stopping draw the glow, orb and
    // button in their idle look.
    val connected = state.vpnStatus == Status.Started
    Box(modifier = Modifier
        .fillMaxSize()
        .screenBackground(), contentAlignment = Alignment.TopStart) {
        // Decorative glow in the top-right corner, tinted by connection state
        Box(modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 24.dp, end = 12.dp)
            .size(180.dp)
            .background(Brush.radialGradient(listOf(Color(if (connected) 0x5522D3EE else 0x444F7CFF), Color.Transparent))))
        // The Column fills the whole Box, which lets the weighted Spacer further down take all the
        // leftover height.
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // SpaceBetween keeps the brand group on the left edge and the icon buttons on the
            // right edge.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.brand_icon),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                    )
                    Text(text = "Example Connect", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = TextPrimary)
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    IconButton(onClick = onOpenSettings) {
                        Icon(imageVector = Icons.Outlined.Settings, contentDescription = "Настройки")
                    }
                    IconButton(onClick = onLogout) {
                        Icon(imageVector = Icons.Outlined.Logout, contentDescription = "Выйти")
                    }
                }
            }
            Spacer(modifier = Modifier.height(28.dp))
            StatusOrb(connected = connected, killSwitchActive = state.killSwitchActive)
            Spacer(modifier = Modifier.height(20.dp))
            // With no subscription the card shows a dash and "no active subscription". Otherwise
            // it lists the days left, plus a shared tag when isShared is true. For example,
            // daysLeft 5, isShared true and sharedRole "admin" give "Осталось 5 дн. · совместный
            // (владелец)", because every role other than "member" gets the owner wording.
            StatCard(
                title = "Подписка",
                value = state.subscription?.plan?.name ?: "—",
                subtitle = state.subscription?.let { s ->
                    buildString {
                        append("Осталось ${s.daysLeft} дн.")
                        if (s.isShared) {
                            append(
                                if (s.sharedRole == "member") " · совместный"
                                else " · совместный (владелец)"
                            )
                        }
                    }
                } ?: "Нет активной подписки"
            )
            Spacer(modifier = Modifier.height(12.dp))
            // This is the only card that gets onClick, so it is the only one that reacts to taps.
            StatCard(
                title = "Сервер",
                value = state.selectedServer?.name ?: "Не выбран",
                subtitle = state.selectedServer?.countryCode ?: "Нажмите, чтобы выбрать",
                onClick = onOpenServers
            )
            Spacer(modifier = Modifier.height(12.dp))
            // An error message takes the subtitle slot ahead of the kill-switch text.
            StatCard(
                title = "Статус",
                value = statusLabel(state.vpnStatus, state.killSwitchActive),
                subtitle = state.errorMessage ?: killSwitchSubtitle(state.killSwitchActive)
            )
            // The weight takes up all free height, which pins the connect button to the bottom of
            // the screen.
            Spacer(modifier = Modifier.weight(1f))
            // The button is enabled only when the subscription status is exactly "active" and a
            // server is chosen. A null subscription makes the comparison false, and the button
            // also checks isBusy itself.
            ConnectButton(
                status = state.vpnStatus,
                isBusy = state.isBusy,
                enabled = state.subscription?.status == "active" && state.selectedServer != null,
                onClick = onConnectToggle
            )
        }
    }
}

/**
 * The kill switch wins over the connection state. When killSwitchActive is true and the status is
 * Started, the fill uses AccentError and the label reads "Kill Switch". The border still follows
 * connected alone, so it keeps the AccentCyan ring.
 */
@Composable
private fun StatusOrb(connected: Boolean, killSwitchActive: Boolean) {
    val gradient = when {
        killSwitchActive -> Brush.linearGradient(listOf(AccentError, Color(0xFFB91C1C)))
        connected        -> Brush.linearGradient(listOf(AccentCyan, AccentPrimary))
        else             -> Brush.linearGradient(listOf(Color(0xFF334155), Color(0xFF1E293B)))
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(modifier = Modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(gradient)
            .border(1.dp, if (connected) AccentCyan.copy(alpha = 0.5f) else BorderGlass, CircleShape))
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = when {
                killSwitchActive -> "Kill Switch"
                connected        -> "Подключено"
                else             -> "Готов к работе"
            },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = TextPrimary
        )
    }
}

/**
 * A card with no onClick gets no click modifier, so it shows no ripple and ignores taps.
 */
@Composable
private fun StatCard(title: String, value: String, subtitle: String, onClick: (() -> Unit)? = null) {
    // Compose applies modifiers in order. clickable comes after clip, so the ripple stays inside
    // the rounded corners, and before padding, so the padded area also accepts taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(BgGlass)
            .border(1.dp, BorderGlass, RoundedCornerShape(20.dp))
            .run { if (onClick != null) clickable(onClick = onClick) else this }
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        StatCardContent(title = title, value = value, subtitle = subtitle)
    }
}

/**
 * Has no layout of its own and relies on the caller's Column to stack the three texts.
 */
@Composable
private fun StatCardContent(title: String, value: String, subtitle: String) {
    Text(text = title, style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
    Spacer(modifier = Modifier.height(4.dp))
    Text(text = value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = TextPrimary)
    Spacer(modifier = Modifier.height(4.dp))
    Text(text = subtitle, style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
}

/**
 * isBusy outranks connected in both the label and the enabled check. A busy button is always
 * disabled, whatever enabled says.
 */
@Composable
private fun ConnectButton(status: Status, isBusy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val connected = status == Status.Started
    val label = when {
        isBusy    -> "Подключение..."
        connected -> "Отключить"
        else      -> "Подключить"
    }
    // Connected uses a two-stop gradient and idle uses three stops. The gradient is painted by the
    // inner Box, not by the button's container.
    val colors = if (connected) listOf(AccentCyan, AccentPrimary)
                 else listOf(AccentTeal, AccentPrimary, AccentSecondary)
    // The container is transparent so that the inner Box's gradient is what shows. BgElevated is
    // used only while the button is disabled.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(56.dp),
        enabled = enabled && !isBusy,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            disabledContainerColor = BgElevated
        ),
        contentPadding = ButtonDefaults.ContentPadding
    ) {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Brush.horizontalGradient(colors), RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center
        ) {
            // While busy, a spinner replaces the label completely, so the busy label text is never
            // shown.
            if (isBusy) {
                CircularProgressIndicator(color = TextPrimary)
            } else {
                Text(text = label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = BgBase)
            }
        }
    }
}

/**
 * Checks run from top to bottom, so killSwitchActive hides every VPN status. Stopped, and any
 * Status not listed, fall through to "Отключено".
 */
private fun statusLabel(status: Status, killSwitchActive: Boolean): String = when {
    killSwitchActive     -> "Интернет заблокирован"
    status == Status.Started  -> "Подключено"
    status == Status.Starting -> "Подключение..."
    status == Status.Stopping -> "Отключение..."
    else                      -> "Отключено"
}

/**
 * With the kill switch off, it returns a single space, not an empty string.
 */
private fun killSwitchSubtitle(killSwitchActive: Boolean): String = when {
    killSwitchActive -> "Kill Switch: VPN оборвался — подключитесь снова"
    else             -> " "
}
