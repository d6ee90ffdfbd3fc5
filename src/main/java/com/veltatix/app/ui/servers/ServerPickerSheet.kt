/*
 * Shows the server list in a modal bottom sheet and highlights the row whose id equals
 * currentServerId. Picking a row only calls onSelect with that server; the sheet does not close
 * itself, so hiding it is up to the caller. onDismiss is called when the user dismisses the sheet.
 */
package com.veltatix.app.ui.servers

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veltatix.app.data.api.VpnServerDto
import com.veltatix.app.ui.theme.AccentPrimary
import com.veltatix.app.ui.theme.BgElevated
import com.veltatix.app.ui.theme.BgGlass
import com.veltatix.app.ui.theme.TextPrimary
import com.veltatix.app.ui.theme.TextSecondary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerPickerSheet(
    servers: List<VpnServerDto>,
    currentServerId: String?,
    onSelect: (VpnServerDto) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping halfway.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = BgElevated,
    ) {
        Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 24.dp)) {
            Text(
                "Выберите сервер",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = TextPrimary,
            )
            // An empty list shows a message in place of the list, so the sheet never opens blank
            // below its title.
            if (servers.isEmpty()) {
                Text(
                    "Нет доступных серверов",
                    modifier = Modifier.padding(vertical = 24.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextSecondary,
                )
            } else {
                LazyColumn(Modifier.padding(top = 12.dp)) {
                    // Rows are keyed by id, so LazyColumn keeps each row's state with its server
                    // when the list changes. Ids must be unique, because LazyColumn throws on
                    // duplicate keys. The key needs a non-null id, so a null currentServerId
                    // highlights no row.
                    items(servers, key = { it.id }) { server ->
                        val selected = server.id == currentServerId
                        // clip comes before background and clickable, so both the highlight and
                        // the touch ripple take the rounded shape. clickable comes before padding,
                        // so the padding area is tappable too.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (selected) BgGlass else Color.Transparent)
                                .clickable { onSelect(server) }
                                .padding(horizontal = 12.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) lets the text column take the width left after the check
                            // icon, pushing the icon to the row's end.
                            Column(Modifier.weight(1f)) {
                                Text(server.name, style = MaterialTheme.typography.bodyLarge, color = TextPrimary)
                                Text(server.countryCode, style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
                            }
                            if (selected) {
                                Icon(Icons.Outlined.Check, contentDescription = "Выбран", tint = AccentPrimary)
                            }
                        }
                    }
                }
            }
        }
    }
}
