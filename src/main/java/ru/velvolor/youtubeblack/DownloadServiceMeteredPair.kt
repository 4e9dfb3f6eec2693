/*
 * Pairs a network snapshot with whether metered networks are allowed for it.
 */
package ru.velvolor.youtubeblack

internal fun DownloadService.meteredPair(snapshot: NetworkMonitor.Snapshot) = snapshot to allowsMeteredNetwork(snapshot)
