/*
 * Lets the user choose, as a checklist, which launchable apps the split-tunnel mode applies to.
 * The screen keeps no selection of its own. It draws the set passed in as selectedPackages and
 * reports each toggle as a whole new set through onPackagesChange, so a tick only sticks once the
 * caller stores that set and recomposes with it. The app list is loaded once when the screen
 * enters composition and held in local state, where null means still loading. The mode only
 * changes the line of explanation under the title.
 */
package com.veltatix.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.veltatix.app.data.apps.InstalledAppInfo
import com.veltatix.app.data.apps.InstalledAppsRepository
import com.veltatix.app.data.prefs.SplitTunnelMode
import com.veltatix.app.ui.common.screenBackground
import com.veltatix.app.ui.theme.AccentPrimary
import com.veltatix.app.ui.theme.BgGlass
import com.veltatix.app.ui.theme.BorderGlass
import com.veltatix.app.ui.theme.TextMuted
import com.veltatix.app.ui.theme.TextPrimary
import com.veltatix.app.ui.theme.TextSecondary

@Composable
fun SplitTunnelAppsScreen(
    mode: SplitTunnelMode,
    selectedPackages: Set<String>,
    onPackagesChange: (Set<String>) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Null means the list has not loaded yet. This is kept apart from an empty list, which the
    // when below shows as a no-apps message instead of the spinner.
    var apps by remember { mutableStateOf<List<InstalledAppInfo>?>(null) }
    // The key is Unit, so the load runs once each time the screen enters composition and is not
    // repeated on recomposition. Leaving and reopening the screen loads the list again, because
    // the result lives only in remember.
    LaunchedEffect(Unit) {
        apps = InstalledAppsRepository(context).loadLaunchableApps()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenBackground()
            .padding(24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад", tint = TextPrimary)
            }
            Text("Приложения", style = MaterialTheme.typography.headlineMedium, color = TextPrimary)
        }
        Text(
            when (mode) {
                SplitTunnelMode.EXCLUDE -> "Выбранные приложения идут мимо VPN"
                SplitTunnelMode.INCLUDE -> "Через VPN идут только выбранные приложения"
            },
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = TextSecondary,
        )
        Spacer(Modifier.height(16.dp))
        // The delegated state is copied into a local val so the null and empty checks below can
        // smart-cast it; a delegated var cannot be smart-cast.
        val list = apps
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AccentPrimary)
            }
            list.isEmpty() -> Text("Нет приложений", style = MaterialTheme.typography.bodyLarge, color = TextSecondary)
            else -> LazyColumn(
                Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(20.dp))
                    .background(BgGlass)
                    .border(1.dp, BorderGlass, RoundedCornerShape(20.dp)),
            ) {
                // Rows are keyed by package name, so each row keeps its identity if the order of
                // the list changes. This relies on package names being unique within the loaded
                // list.
                items(list, key = { it.packageName }) { app ->
                    val checked = app.packageName in selectedPackages
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(value = checked, role = Role.Checkbox) {
                                // The next selection is built from the current one: checking adds
                                // the package and unchecking removes it. Adding a name already
                                // present, or removing an absent one, leaves the set unchanged.
                                // For example, with {a, b} selected, unchecking b reports {a}.
                                onPackagesChange(if (it) selectedPackages + app.packageName else selectedPackages - app.packageName)
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(app.label, style = MaterialTheme.typography.bodyLarge, color = TextPrimary)
                            Text(app.packageName, style = MaterialTheme.typography.bodySmall, color = TextMuted)
                        }
                        // onCheckedChange is null, so the checkbox takes no input itself. The
                        // row's toggleable handles the tap over the whole row, and the checkbox
                        // only mirrors checked.
                        Checkbox(
                            checked = checked,
                            onCheckedChange = null,
                            colors = CheckboxDefaults.colors(
                                checkedColor = AccentPrimary,
                                uncheckedColor = TextSecondary,
                                checkmarkColor = TextPrimary,
                            ),
                        )
                    }
                }
            }
        }
    }
}
