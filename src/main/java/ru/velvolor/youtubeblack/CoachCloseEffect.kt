/*
 * Calls onClose once no coach step remains and menuOnly is set.
 */
package ru.velvolor.youtubeblack

internal fun closeIfMenuOnly(step: CoachStep?, menuOnly: Boolean, onClose: () -> Unit) {
    if (step == null && menuOnly) onClose()
}
