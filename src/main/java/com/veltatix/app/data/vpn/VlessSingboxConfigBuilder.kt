package com.veltatix.app.data.vpn

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Turns a vless:// link into a sing-box config: a TUN inbound, the VLESS outbound "proxy" and "direct". */
object VlessSingboxConfigBuilder {
    private val json = Json { prettyPrint = true }

    /** [serverName], like the link's #name, is only a display name: the config has no field for it. */
    fun build(connectionUri: String, @Suppress("UNUSED_PARAMETER") serverName: String, killSwitch: Boolean): String {
        val link = connectionUri.trim()
        if (!link.startsWith("vless://", ignoreCase = true)) bad("ожидается схема vless://")
        val uri = try {
            URI(link)
        } catch (e: URISyntaxException) {
            bad("не удалось разобрать ссылку")
        }
        // URI.host keeps IPv6 brackets, so [::1] becomes ::1 here. A null or blank host goes to
        // badAuthority, which throws with a more specific reason.
        val host = uri.host?.removeSurrounding("[", "]")?.takeIf { it.isNotBlank() } ?: badAuthority(uri.rawAuthority)
        // The user-info part is percent-decoded and trimmed. A missing or whitespace-only value
        // ends as an empty string and is rejected on the next line.
        val uuid = uri.rawUserInfo?.let(::decode)?.trim().orEmpty()
        if (uuid.isEmpty()) bad("нет идентификатора пользователя")
        // URI reports -1 when the link has no port, so that case gets its own message before the
        // range check.
        if (uri.port == -1) bad("нет порта")
        if (uri.port !in 1..65535) bad("некорректный порт ${uri.port}")
        val params = parseQuery(uri.rawQuery)
        fun param(name: String) = params[name]?.takeIf { it.isNotBlank() }

        // A link without security is plain VLESS and gets no tls block. Values are lowercased, so
        // TLS or Reality also match.
        val security = param("security")?.lowercase() ?: "none"
        if (security !in setOf("none", "tls", "reality")) bad("неизвестный security=$security")
        val network = param("type")?.lowercase() ?: "tcp"
        // tcp, raw and none add no transport block below; only ws, grpc, http and h2 do.
        if (network !in setOf("tcp", "raw", "none", "ws", "grpc", "http", "h2")) bad("транспорт $network не поддерживается")

        val outbound = buildJsonObject {
            put("type", "vless")
            put("tag", "proxy")
            put("server", host)
            put("server_port", uri.port)
            put("uuid", uuid)
            param("flow")?.let { put("flow", it) }
            // The tls block is written only for tls and reality. For tls without fp, no utls block
            // is written.
            if (security != "none") putJsonObject("tls") {
                put("enabled", true)
                put("server_name", param("sni") ?: host)
                // alpn is a comma list, so "h2, http/1.1" becomes ["h2", "http/1.1"] and empty
                // entries are dropped.
                param("alpn")?.let { putList("alpn", it) }
                // sing-box needs uTLS for a REALITY client, so a fingerprint is always set there.
                val fingerprint = param("fp") ?: if (security == "reality") "chrome" else null
                if (fingerprint != null) putJsonObject("utls") {
                    put("enabled", true)
                    put("fingerprint", fingerprint)
                }
                if (security == "reality") putJsonObject("reality") {
                    put("enabled", true)
                    // bad returns Nothing, so it fits after ?:. A reality link without pbk
                    // therefore fails while the outbound is being built.
                    put("public_key", param("pbk") ?: bad("для reality нужен параметр pbk"))
                    param("sid")?.let { put("short_id", it) }
                }
            }
            when (network) {
                "ws" -> putJsonObject("transport") {
                    put("type", "ws")
                    // A ws link without path uses "/". Here host becomes a single Host header, not
                    // a list.
                    put("path", param("path") ?: "/")
                    param("host")?.let { h -> putJsonObject("headers") { put("Host", h) } }
                }
                "grpc" -> putJsonObject("transport") {
                    put("type", "grpc")
                    param("serviceName")?.let { put("service_name", it) }
                }
                "http", "h2" -> putJsonObject("transport") {
                    put("type", "http")
                    param("path")?.let { put("path", it) }
                    param("host")?.let { putList("host", it) }
                }
            }
        }

        val config = buildJsonObject {
            putJsonObject("log") { put("level", "warn") }
            putJsonArray("inbounds") {
                addJsonObject {
                    put("type", "tun")
                    put("tag", "tun-in")
                    putJsonArray("address") { add("172.19.0.1/30") }
                    put("auto_route", true)
                    // strict_route (with auto_route) sends every connection into the tun and makes unsupported
                    // networks unreachable, so no traffic or address leaks past the VPN: what the kill switch asks.
                    put("strict_route", killSwitch)
                }
            }
            putJsonArray("outbounds") {
                add(outbound)
                addJsonObject {
                    put("type", "direct")
                    put("tag", "direct")
                }
            }
            putJsonObject("route") {
                put("auto_detect_interface", true)
                // With no route rules, final sends every connection from the tun to the proxy
                // outbound. auto_detect_interface binds outgoing connections to the default
                // interface so they do not re-enter the tun.
                put("final", "proxy")
            }
        }
        return json.encodeToString<JsonObject>(config)
    }

    private fun JsonObjectBuilder.putList(key: String, csv: String) =
        putJsonArray(key) { csv.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { add(it) } }

    /**
     * A part without '=' becomes a key with an empty value, and empty parts from "&&" are skipped.
     * Repeated keys keep the last value. For example, sni=a.com&fp gives {sni=a.com, fp=}.
     */
    private fun parseQuery(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
        }

    // Percent-decoding only: a '+' in the link stays a '+'.
    private fun decode(value: String): String = try {
        // Escaping + as %2B before URLDecoder is what keeps it intact. %20 still becomes a space,
        // and a broken escape such as %G1 throws and is reported through bad.
        URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    } catch (e: IllegalArgumentException) {
        bad("некорректное кодирование «$value»")
    }

    // URI leaves host empty when the authority is not host:port: an empty host, a bad port or a bad name.
    private fun badAuthority(authority: String?): Nothing {
        // Takes the text after the last @, then the port after the last ] so IPv6 colons are
        // ignored. user@[::1]:99999 gives host [::1] and port 99999, reported as a bad port.
        // uuid@:443 gives an empty host.
        val hostPort = authority.orEmpty().substringAfterLast('@')
        val port = hostPort.substringAfterLast(']').substringAfter(':', "")
        val host = hostPort.removeSuffix(":$port")
        when {
            host.isBlank() -> bad("нет адреса сервера")
            // A non-numeric port makes toIntOrNull return null, which is not in the range, so it
            // is reported as a bad port too.
            port.isNotEmpty() && port.toIntOrNull() !in 1..65535 -> bad("некорректный порт «$port»")
            else -> bad("некорректный адрес сервера «$host»")
        }
    }

    private fun bad(reason: String): Nothing = throw IllegalArgumentException("Некорректная ссылка VLESS: $reason")
}
