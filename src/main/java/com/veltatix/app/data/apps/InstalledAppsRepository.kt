/*
 * Asks the package manager, on the IO dispatcher, for installed apps. It keeps only apps that have
 * a launch intent and are not this app's own package. Each one becomes an InstalledAppInfo, and
 * the list is sorted by trimmed label, ignoring case.
 */
package com.veltatix.app.data.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Получение списка запускаемых установленных приложений, кроме собственного, по алфавиту. */
class InstalledAppsRepository(
    private val context: Context,
) {
    suspend fun loadLaunchableApps(): List<InstalledAppInfo> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val self = context.packageName
        // Because the sequence is lazy, labels are looked up only for apps that pass both filters.
        // The system flag is read from the FLAG_SYSTEM bit.
        pm.getInstalledApplications(PackageManager.GET_META_DATA)
            .asSequence()
            .filter { it.packageName != self }
            .filter { pm.getLaunchIntentForPackage(it.packageName) != null }
            .map { appInfo ->
                InstalledAppInfo(
                    packageName = appInfo.packageName,
                    label = pm.getApplicationLabel(appInfo).toString().trim(),
                    isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                )
            }
            .sortedWith(compareBy<InstalledAppInfo, String>(String.CASE_INSENSITIVE_ORDER) { it.label })
            .toList()
    }
}
