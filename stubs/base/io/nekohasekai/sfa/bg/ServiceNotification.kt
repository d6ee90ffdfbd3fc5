// Stand-in for the base app's ServiceNotification, written from this project's callers: the permission check.
package io.nekohasekai.sfa.bg

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import io.nekohasekai.sfa.Application

object ServiceNotification {
    fun checkPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(Application.application, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
