// Stand-in for the base app's ProfileImportHandler, written from this project's callers: the only link it reads
// is a whole sing-box JSON config, which becomes a new selected Local profile.
package io.nekohasekai.sfa.compose.screen.configuration

import android.content.Context
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.TypedProfile
import java.io.File

class ProfileImportHandler(private val context: Context) {
    sealed class ImportResult {
        data class Success(val profile: Profile) : ImportResult()
        data class Error(val message: String) : ImportResult()
    }

    fun importFromQRCode(link: String): ImportResult = try {
        val config = link.trim()
        Libbox.checkConfig(config)
        val file = File(File(context.filesDir, "configs").apply { mkdirs() }, "${ProfileManager.nextFileID()}.json")
        file.writeText(config)
        val typed = TypedProfile().apply { path = file.path }
        val profile = Profile("Импортированный профиль", typed).apply { userOrder = ProfileManager.nextOrder() }
        ProfileManager.create(profile, true)
        ImportResult.Success(profile)
    } catch (e: Exception) {
        ImportResult.Error(e.message ?: "Ссылка не поддерживается")
    }
}
