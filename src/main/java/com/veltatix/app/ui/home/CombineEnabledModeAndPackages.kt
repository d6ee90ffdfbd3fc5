package com.veltatix.app.ui.home

import com.veltatix.app.data.prefs.SplitTunnelMode

/**
 * Combine step used by [HomeViewModel]: bundles the split-tunnel
 * enabled flag, mode and package set into one triple.
 */
public suspend fun combineEnabledModeAndPackages(
    enabled: Boolean,
    mode: SplitTunnelMode,
    packages: Set<String>,
): Triple<Boolean, SplitTunnelMode, Set<String>> = Triple(enabled, mode, packages)
