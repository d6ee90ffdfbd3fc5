package com.veltatix.app

import com.veltatix.app.data.vpn.VlessSingboxConfigBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class VlessSingboxConfigBuilderTest {
    private fun build(link: String, killSwitch: Boolean = false): JsonObject =
        Json.parseToJsonElement(VlessSingboxConfigBuilder.build(link, "Server", killSwitch)).jsonObject

    /**
     * Numbers and booleans come back as text, so port 443 reads "443" and strict_route reads
     * "true". A missing key throws from getValue and fails the test at that point.
     */
    private fun JsonObject.at(vararg path: String): String =
        path.fold(this as kotlinx.serialization.json.JsonElement) { node, key -> node.jsonObject.getValue(key) }.jsonPrimitive.content

    private fun JsonObject.proxy() = getValue("outbounds").jsonArray.first().jsonObject

    @Test
    fun realityLinkGivesVlessOutboundWithRealityAndStrictTunForKillSwitch() {
        // Every query field must end up in the outbound. Kill switch on makes the single tun
        // inbound use strict_route, and route.final must be 'proxy'.
        val config = build(
            "vless://3f1c1a52-0000-4000-8000-000000000001@de1.vpn.example:443?encryption=none&security=reality" +
                "&sni=www.example.com&fp=chrome&pbk=PUBKEY&sid=ab12&type=tcp&flow=xtls-rprx-vision#DE",
            killSwitch = true,
        )
        val proxy = config.proxy()
        assertEquals("vless", proxy.at("type"))
        assertEquals("de1.vpn.example", proxy.at("server"))
        assertEquals("443", proxy.at("server_port"))
        assertEquals("3f1c1a52-0000-4000-8000-000000000001", proxy.at("uuid"))
        assertEquals("xtls-rprx-vision", proxy.at("flow"))
        assertEquals("www.example.com", proxy.at("tls", "server_name"))
        assertEquals("chrome", proxy.at("tls", "utls", "fingerprint"))
        assertEquals("PUBKEY", proxy.at("tls", "reality", "public_key"))
        assertEquals("ab12", proxy.at("tls", "reality", "short_id"))
        // type=tcp gives no transport block.
        assertNull(proxy["transport"])
        val tun = config.getValue("inbounds").jsonArray.single().jsonObject
        assertEquals("tun", tun.at("type"))
        assertEquals("true", tun.at("strict_route"))
        assertEquals("proxy", config.at("route", "final"))
    }

    @Test
    fun tlsWebSocketLinkGivesTlsWithoutRealityAndWsTransport() {
        // path=%2Fws must arrive percent-decoded as /ws, and host becomes the ws Host header.
        // security=tls leaves the reality block out.
        val proxy = build("vless://user-1@nl1.vpn.example:8443?security=tls&sni=nl1.vpn.example&type=ws&path=%2Fws&host=cdn.example").proxy()
        assertEquals("nl1.vpn.example", proxy.at("tls", "server_name"))
        assertNull(proxy.getValue("tls").jsonObject["reality"])
        assertEquals("ws", proxy.at("transport", "type"))
        assertEquals("/ws", proxy.at("transport", "path"))
        assertEquals("cdn.example", proxy.at("transport", "headers", "Host"))
    }

    @Test
    fun unreadableLinksFailWithAPlainMessage() {
        // In order: wrong scheme, no user id, empty host, no port, and a port above 65535.
        listOf(
            "https://de1.vpn.example:443",
            "vless://de1.vpn.example:443?security=none",
            "vless://user@:443",
            "vless://user@de1.vpn.example",
            "vless://user@de1.vpn.example:70000",
        ).forEach { link ->
            val error = assertThrows(IllegalArgumentException::class.java) { build(link) }
            // Only the message prefix is checked, so the text after it may vary.
            assertEquals(true, error.message?.startsWith("Некорректная ссылка VLESS"))
        }
    }
}
