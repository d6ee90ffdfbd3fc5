// Stand-in for the Go core's Libbox, written from this project's callers: checkConfig checks a sing-box
// config's shape (outbounds, inbounds, route.final) and throws a plain Exception.
package io.nekohasekai.libbox

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object Libbox {
    @JvmStatic
    fun checkConfig(config: String) {
        // Only the JSON shape is checked; sing-box itself decodes every option and builds the
        // instance, so it rejects more configs.
        val root = runCatching { Json.parseToJsonElement(config) }.getOrNull() as? JsonObject ?: fail("не JSON-объект")
        // Sing-box accepts a missing or empty outbounds list and adds a direct outbound, but this
        // stub rejects both.
        val outbounds = root["outbounds"] as? JsonArray ?: fail("нет списка outbounds")
        if (outbounds.isEmpty()) fail("список outbounds пуст")
        val tags = HashSet<String>()
        outbounds.forEachIndexed { i, item ->
            val o = item as? JsonObject ?: fail("outbounds[$i] не объект")
            if (o.text("type").isNullOrEmpty()) fail("outbounds[$i]: нет type")
            val tag = o.text("tag") ?: fail("outbounds[$i]: нет tag")
            if (!tags.add(tag)) fail("tag $tag повторяется")
        }
        root["inbounds"]?.let { inbounds ->
            (inbounds as? JsonArray ?: fail("inbounds не массив")).forEachIndexed { i, item ->
                if ((item as? JsonObject)?.text("type").isNullOrEmpty()) fail("inbounds[$i]: нет type")
            }
        }
        root["route"]?.let { route ->
            val final = (route as? JsonObject ?: fail("route не объект"))["final"] ?: return
            val tag = (final as? JsonPrimitive)?.takeIf { it.isString }?.content ?: fail("route.final не строка")
            if (tag !in tags) fail("route.final: нет outbound с tag $tag")
        }
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun fail(message: String): Nothing = throw Exception("Некорректная конфигурация: $message")
}
