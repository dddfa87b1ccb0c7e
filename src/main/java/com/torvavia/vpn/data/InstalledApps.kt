/*
 * Lists the apps that have a launcher activity, other than this app, as AppInfo entries sorted by
 * label. load runs on the IO dispatcher, keeps each package name once, and passes it to
 * appInfoFor, which falls back to the package name for the label and to null for the icon when a
 * lookup fails.
 */
package com.torvavia.vpn.data

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Enumerates launcher-visible user-facing apps for the split-tunnel picker. */
object InstalledApps {

    suspend fun load(context: Context): List<AppInfo> = withContext(Dispatchers.IO) {
        val pm: PackageManager = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val seen = LinkedHashSet<String>()
        val selfPkg = context.packageName
        // Strips a ".debug" suffix, so "a.vpn.debug" also hides "a.vpn"; without the suffix it
        // equals selfPkg.
        val selfBase = selfPkg.substringBeforeLast(".debug")

        // seen.add returns false for a repeated package, so an app with several launcher
        // activities appears once.
        pm.queryIntentActivities(launcherIntent, 0)
            .asSequence()
            .map { it.activityInfo.packageName }
            .filter { it != selfPkg && it != selfBase && seen.add(it) }
            .map { pkg -> appInfoFor(pm, pkg) }
            .sortedBy { it.label.lowercase() }
            .toList()
    }

    private fun appInfoFor(pm: PackageManager, pkg: String): AppInfo {
        val label = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull()
            ?.let { pm.getApplicationLabel(it).toString() } ?: pkg
        val icon = runCatching {
            pm.getApplicationIcon(pkg).toBitmap(96, 96).asImageBitmap()
        }.getOrNull()
        return AppInfo(pkg, label, icon)
    }
}
