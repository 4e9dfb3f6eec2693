/*
 * Wraps isSealOutputTemplate as a String-to-Boolean function value, for passing as a validator.
 */
package ru.velvolor.youtubeblack

internal val SealOutputTemplateCheck: (String) -> Boolean = ::isSealOutputTemplate
