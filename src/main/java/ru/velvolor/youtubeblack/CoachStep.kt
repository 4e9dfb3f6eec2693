/*
 * Holds one coach step's id, title, text and its on-screen rectangle.
 */
package ru.velvolor.youtubeblack

import androidx.compose.ui.geometry.Rect

data class CoachStep(val id: String, val title: String, val text: String, val rect: Rect)
