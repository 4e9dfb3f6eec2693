/*
 * Keeps two shared button-content lambdas, each drawing one fixed Russian label, built once and
 * reused on every composition.
 */
package ru.velvolor.youtubeblack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val detailsButtonContent: @Composable (RowScope.() -> Unit) = { Text("Подробнее") }
val laterButtonContent: @Composable (RowScope.() -> Unit) = { Text("Позже") }
