/*
 * A Robolectric shadow for VpnService.Builder: a VPN service under test builds its tunnel against
 * it, and tests read from the shared disallowed list which packages it was told to leave out.
 */
package com.veltatix.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The host's part of VpnService.Builder, which Robolectric cannot run (it needs Android's own InetAddress and VPN
 * manager): it keeps the apps a tunnel leaves out and establishes a pipe as the tunnel's descriptor.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /**
     * Addresses and routes are dropped; returning the real builder keeps callers' chained calls
     * working.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]

    companion object {
        /**
         * Kept in the companion so it outlives each builder and a test can read it without one.
         */
        val disallowed = mutableListOf<String>()
    }
}
