/*
 * Exposes Int-to-decimal-string conversion as a function value, for passing as a callback.
 */
package ru.velvolor.youtubeblack

internal val IntToText: (Int) -> String = Int::toString
