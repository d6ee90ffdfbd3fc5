/*
 * Checks normalizeWebsiteUrl: input is trimmed and the scheme becomes https. vpn.vendor.example,
 * in any letter case, becomes vpn-app.vendor.example. Other hosts, ports, paths and percent
 * escapes stay as given.
 */
package com.veltatix.app

import com.veltatix.app.util.normalizeWebsiteUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebsiteUrlTest {
    @Test
    fun linksGetHttpsTheAppHostAndKeepPathAndQuery() {
        assertEquals("https://vpn-app.vendor.example/pay?plan=1", normalizeWebsiteUrl(" vpn.vendor.example/pay?plan=1 "))
        assertEquals("https://vpn-app.vendor.example", normalizeWebsiteUrl("http://VPN.vendor.example"))
        assertEquals("https://portal.example/help", normalizeWebsiteUrl("http://portal.example/help"))
        assertEquals("https://portal.example:8443/a%26b?q=a%26b", normalizeWebsiteUrl("portal.example:8443/a%26b?q=a%26b"))
        // Blank input is returned unchanged, spaces included.
        assertEquals("  ", normalizeWebsiteUrl("  "))
    }
}
