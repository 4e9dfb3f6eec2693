package ru.velvolor.youtubeblack

import android.content.Context
import android.net.ConnectivityManager

internal const val DEFAULT_OUTPUT_TEMPLATE = "%(title)s [%(id)s].%(ext)s"

internal fun SealPreferences.allowsCurrentNetwork(context: Context): Boolean {
    if (meteredDownloads) return true
    // Without a ConnectivityManager the network is treated as allowed rather than blocked.
    val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return true
    return !connectivity.isActiveNetworkMetered
}
