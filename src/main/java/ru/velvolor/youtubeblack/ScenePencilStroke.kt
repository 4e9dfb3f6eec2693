/*
 * Bundles one pencil stroke's path, width, opacity, start and end values, optional clip and paper
 * flag.
 */
package ru.velvolor.youtubeblack

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

/**
 * The default measure reads path unclosed, since forceClosed is false.
 */
data class ScenePencilStroke(
    val path: Path,
    val width: Float,
    val opacity: Float,
    val start: Float,
    val end: Float,
    val clip: Path? = null,
    val paper: Boolean = false,
    val measure: PathMeasure = PathMeasure().apply { setPath(path, false) }
)
