package com.veltatix.app.ui.home

/**
 * Combine step used by [HomeViewModel]: pairs the kill-switch
 * enabled flag with its active flag.
 */
public suspend fun combineEnabledAndActive(
    enabled: Boolean,
    active: Boolean,
): Pair<Boolean, Boolean> = enabled to active
