/*
 * Lists two transfer modes; declaration order fixes their ordinal values.
 */
package ru.velvolor.youtubeblack

enum class TransferMode {
    LOCAL,
    PEERS_FIRST,
}
