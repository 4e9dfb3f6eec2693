/*
 * Lists the two engine release channels, stable and nightly.
 */
package ru.velvolor.youtubeblack

enum class EngineChannel { STABLE, NIGHTLY }
