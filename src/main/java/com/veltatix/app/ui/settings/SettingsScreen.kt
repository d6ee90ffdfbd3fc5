/*
 * Draws the settings page from state passed in: kill switch, split tunnelling, referral details,
 * the device list and a site link, each in its own card. The screen keeps no state of its own.
 * Every toggle, mode choice, retry, removal and the back arrow go out as callbacks. Loading flags,
 * errors and the id of the device being removed come back in as parameters. The private helpers
 * fix the text styles and give the referral and device cards one shared loading and error row.
 */
package com.veltatix.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veltatix.app.data.api.DeviceInfoDto
import com.veltatix.app.data.api.DevicesListResponse
import com.veltatix.app.data.api.ReferralInfoDto
import com.veltatix.app.data.prefs.SplitTunnelMode
import com.veltatix.app.ui.common.GlassCard
import com.veltatix.app.ui.common.screenBackground
import com.veltatix.app.ui.theme.AccentError
import com.veltatix.app.ui.theme.AccentPrimary
import com.veltatix.app.ui.theme.AccentPrimaryBright
import com.veltatix.app.ui.theme.AccentSuccess
import com.veltatix.app.ui.theme.BgElevated
import com.veltatix.app.ui.theme.TextMuted
import com.veltatix.app.ui.theme.TextPrimary
import com.veltatix.app.ui.theme.TextSecondary
import com.veltatix.app.util.openWebsite

@Composable
fun SettingsScreen(
    killSwitchEnabled: Boolean,
    killSwitchActive: Boolean,
    onKillSwitchChange: (Boolean) -> Unit,
    splitTunnelEnabled: Boolean,
    splitTunnelMode: SplitTunnelMode,
    splitTunnelSelectedCount: Int,
    onSplitTunnelEnabledChange: (Boolean) -> Unit,
    onSplitTunnelModeChange: (SplitTunnelMode) -> Unit,
    onSplitTunnelChooseApps: () -> Unit,
    referralInfo: ReferralInfoDto?,
    referralLoading: Boolean,
    referralError: String?,
    onLoadReferral: () -> Unit,
    devicesInfo: DevicesListResponse?,
    devicesLoading: Boolean,
    devicesError: String?,
    deviceRemovingId: String?,
    onLoadDevices: () -> Unit,
    onRemoveDevice: (String) -> Unit,
    vpnSiteUrl: String,
    isSharedMember: Boolean,
    sharedRole: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // verticalScroll lets the page scroll as the cards grow with data. It comes before padding, so
    // the padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenBackground()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад", tint = TextPrimary)
            }
            Text("Настройки", style = MaterialTheme.typography.headlineMedium, color = TextPrimary)
        }

        // The shared-subscription card appears only for members. The role is shown as received,
        // and a null role leaves just the heading.
        if (isSharedMember) {
            GlassCard {
                Text("Вы участник совместной подписки", style = MaterialTheme.typography.bodyLarge, color = TextPrimary)
                if (sharedRole != null) Secondary("Роль: $sharedRole")
            }
        }

        GlassCard {
            // The switch reflects killSwitchEnabled, while the red warning below depends only on
            // killSwitchActive, so each is driven by its own parameter.
            SwitchHeader("Kill Switch", killSwitchEnabled, onKillSwitchChange, "killSwitch")
            Secondary("Блокирует интернет, если VPN-соединение оборвётся")
            if (killSwitchActive) {
                Text(
                    "Kill Switch активен: интернет заблокирован",
                    style = MaterialTheme.typography.bodyMedium,
                    color = AccentError,
                )
            }
        }

        GlassCard {
            // The mode choice and the app picker button appear only while split tunnelling is on.
            // The selected mode and count are still passed in when it is off.
            SwitchHeader("Раздельное туннелирование", splitTunnelEnabled, onSplitTunnelEnabledChange, "splitTunnel")
            Secondary("Выберите, какие приложения используют VPN")
            if (splitTunnelEnabled) {
                // selectableGroup marks the two mode rows as one radio group for accessibility
                // services.
                Column(Modifier.selectableGroup()) {
                    ModeRow("Исключить выбранные приложения", SplitTunnelMode.EXCLUDE, splitTunnelMode, onSplitTunnelModeChange)
                    ModeRow("Только выбранные приложения", SplitTunnelMode.INCLUDE, splitTunnelMode, onSplitTunnelModeChange)
                }
                OutlinedButton(
                    onClick = onSplitTunnelChooseApps,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    border = BorderStroke(1.dp, AccentPrimary),
                ) {
                    // The label shows the caller's count of selected apps, for example "Выбрать
                    // приложения (3)".
                    Text("Выбрать приложения ($splitTunnelSelectedCount)", color = TextPrimary)
                }
            }
        }

        GlassCard {
            CardTitle("Реферальная программа")
            // LoadState shows a spinner, or an error with a retry button. The details below still
            // render whenever referralInfo is non-null, so earlier data can stay visible under a
            // reload or an error.
            LoadState(referralLoading, referralError, onLoadReferral)
            referralInfo?.let { info ->
                SelectionContainer {
                    // Being inside SelectionContainer lets the user select and copy the code and
                    // the link text.
                    Column {
                        Secondary("Код")
                        Text(info.referralCode, style = MaterialTheme.typography.bodyLarge, color = TextPrimary)
                        Secondary("Ссылка")
                        Text(info.referralLink, style = MaterialTheme.typography.bodyMedium, color = AccentPrimaryBright)
                    }
                }
                Primary("Приглашено: ${info.invitedCount}")
                Primary("Бонусных дней: ${info.bonusDaysEarned}")
                // Plan-dependent bonuses show one line per plan from bonusByPlan; otherwise a
                // single per-friend value is shown.
                if (info.bonusDependsOnPlan) {
                    info.bonusByPlan.forEach { Secondary("${it.planName}: +${it.bonusDays} дн.") }
                } else {
                    Secondary("За каждого друга: +${info.bonusDaysPerReferral} дн.")
                }
                // A maxBonusDays of zero or below hides the cap line.
                if (info.maxBonusDays > 0) Secondary("Максимум: ${info.maxBonusDays} дн.")
            }
        }

        GlassCard {
            CardTitle("Устройства")
            LoadState(devicesLoading, devicesError, onLoadDevices)
            devicesInfo?.let { info ->
                Primary("Подключено ${info.used} из ${info.max}")
                // Only a row whose id equals deviceRemovingId shows a spinner, and a null
                // deviceRemovingId gives none.
                info.devices.forEach { device ->
                    DeviceRow(device, removing = deviceRemovingId == device.id, onRemove = { onRemoveDevice(device.id) })
                }
            }
        }

        // align is available because the parent is a Column; it centres this link while the cards
        // fill the width.
        TextButton(
            onClick = { openWebsite(context, vpnSiteUrl) },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            Text("Открыть сайт", color = AccentPrimaryBright)
        }
    }
}

/**
 * CardTitle, Primary and Secondary fix the three text styles used across the cards.
 */
@Composable
private fun CardTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = TextPrimary)
}

@Composable
private fun Primary(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge, color = TextPrimary)
}

@Composable
private fun Secondary(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
}

/**
 * The title's weight(1f) pushes the switch to the right edge. tag becomes the switch's testTag, so
 * tests can find it as killSwitch or splitTunnel.
 */
@Composable
private fun SwitchHeader(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, tag: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = TextPrimary,
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag(tag),
            colors = SwitchDefaults.colors(
                checkedThumbColor = TextPrimary,
                checkedTrackColor = AccentPrimary,
                uncheckedThumbColor = TextSecondary,
                uncheckedTrackColor = BgElevated,
                uncheckedBorderColor = TextMuted,
            ),
        )
    }
}

/**
 * The whole row is the selectable element with the radio role, and the RadioButton gets onClick =
 * null. So a tap anywhere on the row picks the mode, and accessibility reads one radio item
 * instead of two targets.
 */
@Composable
private fun ModeRow(
    label: String,
    mode: SplitTunnelMode,
    current: SplitTunnelMode,
    onSelect: (SplitTunnelMode) -> Unit,
) {
    // Compares this row's mode with the current one. With one row per mode above, exactly one of
    // the two rows is marked.
    val selected = mode == current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .selectable(selected = selected, onClick = { onSelect(mode) }, role = Role.RadioButton)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = null,
            modifier = Modifier.padding(12.dp),
            colors = RadioButtonDefaults.colors(selectedColor = AccentPrimary, unselectedColor = TextSecondary),
        )
        Text(label, style = MaterialTheme.typography.bodyLarge, color = TextPrimary)
    }
}

/**
 * loading takes precedence over error, so an old error is hidden during a reload. When neither is
 * set nothing is drawn, leaving only the data below.
 */
@Composable
private fun LoadState(loading: Boolean, error: String?, onRetry: () -> Unit) {
    when {
        loading -> CircularProgressIndicator(Modifier.size(24.dp), color = AccentPrimary, strokeWidth = 2.dp)
        error != null -> {
            Text(error, style = MaterialTheme.typography.bodyMedium, color = AccentError)
            // Retry only calls onRetry; clearing the error or setting loading is up to the caller.
            OutlinedButton(
                onClick = onRetry,
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, TextMuted),
            ) {
                Text("Повторить", color = TextPrimary)
            }
        }
    }
}

/**
 * With no name, the platform becomes the main line and is not repeated below it. lastSeen is shown
 * as received when present.
 */
@Composable
private fun DeviceRow(device: DeviceInfoDto, removing: Boolean, onRemove: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(BgElevated)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Primary(device.name ?: device.platform)
            if (device.name != null) Secondary(device.platform)
            device.lastSeen?.let { Secondary("Последний вход: $it") }
            if (device.isCurrent) {
                Text("Это устройство", style = MaterialTheme.typography.bodyMedium, color = AccentSuccess)
            }
        }
        when {
            // The current device never gets a remove action. For the other devices a spinner
            // replaces the button while it is being removed, so it cannot be tapped again. The
            // button's testTag includes the device id so tests can target one row.
            device.isCurrent -> Unit
            removing -> CircularProgressIndicator(Modifier.size(20.dp), color = AccentPrimary, strokeWidth = 2.dp)
            else -> TextButton(onClick = onRemove, modifier = Modifier.testTag("removeDevice_${device.id}")) {
                Text("Удалить", color = AccentError)
            }
        }
    }
}
