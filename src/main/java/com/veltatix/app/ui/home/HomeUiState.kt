/*
 * Holds the home screen's state as one immutable value whose defaults describe a stopped VPN, no
 * subscription, servers or selection, every panel flag off, and kill switch and split tunnelling
 * disabled.
 */
package com.veltatix.app.ui.home

import com.veltatix.app.data.api.DevicesListResponse
import com.veltatix.app.data.api.ReferralInfoDto
import com.veltatix.app.data.api.SubscriptionDto
import com.veltatix.app.data.api.VpnServerDto
import com.veltatix.app.data.prefs.SplitTunnelMode
import io.nekohasekai.sfa.constant.Status

/**
 * As a data class, each update comes from copy() naming only changed fields; referral and device
 * sections keep separate loading flags and error texts, so one can fail independently.
 */
data class HomeUiState(
    val subscription: SubscriptionDto? = null,
    val servers: List<VpnServerDto> = emptyList(),
    val selectedServer: VpnServerDto? = null,
    val vpnStatus: Status = Status.Stopped,
    val isBusy: Boolean = false,
    val errorMessage: String? = null,
    val showServerPicker: Boolean = false,
    val showSettings: Boolean = false,
    val showSplitTunnelApps: Boolean = false,
    val killSwitchEnabled: Boolean = false,
    val killSwitchActive: Boolean = false,
    val splitTunnelEnabled: Boolean = false,
    val splitTunnelMode: SplitTunnelMode = SplitTunnelMode.EXCLUDE,
    val splitTunnelPackages: Set<String> = emptySet(),
    val splitTunnelPackageCount: Int = 0,
    // Referral
    val referralInfo: ReferralInfoDto? = null,
    val referralLoading: Boolean = false,
    val referralError: String? = null,
    // Devices
    val devicesInfo: DevicesListResponse? = null,
    val devicesLoading: Boolean = false,
    val devicesError: String? = null,
    val deviceRemovingId: String? = null,
)
