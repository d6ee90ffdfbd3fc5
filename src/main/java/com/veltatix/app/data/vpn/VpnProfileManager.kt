/*
 * Turns a connection URI into a checked sing-box config and keeps it in one managed local profile
 * that is also made the selected one. upsertFromConnectionUri validates the config, then rewrites
 * the file of the profile that findManagedProfile finds, or writes a new file and creates a
 * profile. importViaHandler sends vless URIs straight there; other input goes to the QR import
 * handler first. Both run on the IO dispatcher and return failures as Result values.
 */
package com.veltatix.app.data.vpn

import android.content.Context
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.compose.screen.configuration.ProfileImportHandler
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VpnProfileManager(private val context: Context) {

    /**
     * runCatching turns any throw from building, checking or writing into Result.failure, and
     * checkConfig runs before any write, so a rejected config leaves stored files unchanged.
     */
    suspend fun upsertFromConnectionUri(
        connectionUri: String,
        serverName: String,
        killSwitch: Boolean = false
    ): Result<Profile> = withContext(Dispatchers.IO) {
        runCatching {
            val config = VlessSingboxConfigBuilder.build(connectionUri, serverName, killSwitch)
            Libbox.checkConfig(config)

            // Overwrite the already managed profile in place when there is one
            val existing = findManagedProfile()
            if (existing != null) {
                val file = File(existing.typed.path)
                file.writeText(config)
                // A blank serverName falls back to PROFILE_NAME, which then also lets
                // findManagedProfile match by name.
                existing.name = serverName.ifBlank { PROFILE_NAME }
                ProfileManager.update(existing)
                Settings.selectedProfile = existing.id
                return@runCatching existing
            }

            val typedProfile = TypedProfile().apply {
                type = TypedProfile.Type.Local
            }
            val profile = Profile(
                name = serverName.ifBlank { PROFILE_NAME },
                typed = typedProfile
            ).apply {
                userOrder = ProfileManager.nextOrder()
            }

            val fileId = ProfileManager.nextFileID()
            val configRoot = File(context.filesDir, "configs").apply { mkdirs() }
            // With file ID 3, this writes configs/topsystems-3.json under the app's files directory;
            // findManagedProfile finds the profile by this path whatever server name it carries.
            val configFile = File(configRoot, "topsystems-$fileId.json")
            configFile.writeText(config)
            // The path is set before create, so the stored profile already points at the written
            // file.
            typedProfile.path = configFile.path
            ProfileManager.create(profile, true)

            profile
        }
    }

    suspend fun importViaHandler(connectionUri: String, killSwitch: Boolean = false): Result<Profile> = withContext(Dispatchers.IO) {
        if (connectionUri.startsWith("vless://")) {
            return@withContext upsertFromConnectionUri(connectionUri, PROFILE_NAME, killSwitch)
        }

        ProfileImportHandler(context).importFromQRCode(connectionUri).let { result ->
            when (result) {
                is ProfileImportHandler.ImportResult.Success -> Result.success(result.profile)
                is ProfileImportHandler.ImportResult.Error -> upsertFromConnectionUri(connectionUri, PROFILE_NAME, killSwitch)
            }
        }
    }

    // Matches by exact name or config path first, then falls back to a loose name match
    private suspend fun findManagedProfile(): Profile? {
        // With no profiles, both passes return null and upsert creates a new one.
        val profiles = ProfileManager.list()
        return profiles.firstOrNull { profile ->
            profile.name == PROFILE_NAME || profile.typed.path.contains("topsystems")
        } ?: profiles.firstOrNull { it.name.contains("Top Systems", ignoreCase = true) }
    }

    companion object {
        /**
         * Serves as the default display name and as an exact match key in findManagedProfile.
         */
        const val PROFILE_NAME = "TopSystems VPN"
    }
}
