/*
 * Exception with a fixed message written as Unicode escapes; it takes no constructor arguments.
 */
package ru.velvolor.youtubeblack

class YoutubeCookiesRequiredException : Exception(
    "\u0414\u043b\u044f \u044d\u0442\u043e\u0439 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 cookies YouTube."
)
