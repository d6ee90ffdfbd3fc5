// Stand-in for the base app's ProfileManager, written from this project's callers: a profile store kept in
// files/profiles.json, with counters for profile ids and config file names.
package io.nekohasekai.sfa.database

import io.nekohasekai.sfa.Application
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The real ProfileManager keeps profiles in a Room database, not in a JSON file.
 */
object ProfileManager {
    private var profiles: List<Profile>? = null
    private var loadedFrom: File? = null
    private var nextId = 1L
    private var nextFile = 1L
    private val file get() = File(Application.application.filesDir, "profiles.json")

    @Synchronized
    fun list(): List<Profile> = load().sortedBy { it.userOrder }

    @Synchronized
    fun get(id: Long): Profile? = load().find { it.id == id }

    fun create(profile: Profile, select: Boolean = false) {
        synchronized(this) {
            val list = load()
            profile.id = nextId++
            save(list + profile)
        }
        if (select) Settings.selectedProfile = profile.id
    }

    @Synchronized
    fun update(profile: Profile) {
        val list = load()
        require(list.any { it.id == profile.id }) { "Профиль ${profile.id} не найден" }
        save(list.map { if (it.id == profile.id) profile else it })
    }

    @Synchronized
    fun nextOrder(): Long = (load().maxOfOrNull { it.userOrder } ?: -1L) + 1

    @Synchronized
    fun nextFileID(): Long {
        val list = load()
        return nextFile++.also { save(list) }
    }

    private fun load(): List<Profile> {
        // Read again when the app's files directory changes, as it does for each app a test host creates.
        val current = file
        if (current == loadedFrom) profiles?.let { return it }
        loadedFrom = current
        nextId = 1L
        nextFile = 1L
        // A missing or unreadable file leaves the store empty.
        val loaded = runCatching {
            val root = JSONObject(current.readText())
            val items = root.getJSONArray("profiles")
            nextId = root.getLong("nextId")
            nextFile = root.getLong("nextFileId")
            List(items.length()) { i ->
                val o = items.getJSONObject(i)
                val typed = TypedProfile().apply { type = TypedProfile.Type.valueOf(o.getString("type")); path = o.getString("path") }
                Profile(o.getString("name"), typed).apply { id = o.getLong("id"); userOrder = o.getLong("userOrder") }
            }
        }.getOrDefault(emptyList())
        profiles = loaded
        return loaded
    }

    private fun save(list: List<Profile>) {
        profiles = list
        val items = list.map {
            JSONObject().put("id", it.id).put("name", it.name).put("userOrder", it.userOrder)
                .put("type", it.typed.type.name).put("path", it.typed.path)
        }
        file.writeText(JSONObject().put("nextId", nextId).put("nextFileId", nextFile).put("profiles", JSONArray(items)).toString())
    }
}
