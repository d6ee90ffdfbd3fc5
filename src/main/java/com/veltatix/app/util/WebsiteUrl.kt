/*
 * Turns a typed site address into an https URL, rewriting one fixed host name, for openWebsite to
 * hand to a browser.
 */
package com.veltatix.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri

fun normalizeWebsiteUrl(input: String): String {
    val raw = input.trim()
    // Blank input comes back unchanged, including its surrounding spaces.
    if (raw.isEmpty()) return input
    val withScheme = when {
        raw.startsWith("http://") || raw.startsWith("https://") -> raw
        else -> "https://$raw"
    }
    return try {
        val uri = Uri.parse(withScheme)
        val host = (uri.host ?: "").lowercase()
        val fixedHost = when (host) {
            "vpn.vendor.example" -> "vpn-app.vendor.example"
            else -> host
        }
        // The encoded forms keep percent escapes as given.
        val path = uri.encodedPath.orEmpty()
        val query = uri.encodedQuery
        // The result always uses https, even for http input. A port is kept only when one was
        // given, and any fragment or user info is dropped. For example, an upper-case host with
        // port 8080, a query and a fragment keeps its port and query, gets a lower-case host, and
        // loses the fragment.
        buildString {
            append("https")
            append("://")
            append(fixedHost)
            if (uri.port != -1) append(":${uri.port}")
            append(path)
            if (!query.isNullOrEmpty()) {
                append("?")
                append(query)
            }
        }
    } catch (_: Exception) {
        // This fallback rewrites the host only by exact text prefix and does not lowercase it. It
        // leaves an http address as http unless that address uses the rewritten host.
        withScheme
            .replace("http://vpn.vendor.example", "https://vpn-app.vendor.example")
            .replace("https://vpn.vendor.example", "https://vpn-app.vendor.example")
    }
}

/** Every link to the site opens a browser on the normalised address. */
fun openWebsite(context: Context, vpnSiteUrl: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalizeWebsiteUrl(vpnSiteUrl))))
}
