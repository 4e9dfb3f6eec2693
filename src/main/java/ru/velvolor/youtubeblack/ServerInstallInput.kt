/*
 * Validates raw install-form strings and builds a normalized record for setting up a server over
 * SSH. parse checks the fields in order and throws IllegalArgumentException with a user-facing
 * message at the first failure. origin derives the HTTPS address from the stored punycode domain.
 */
package ru.velvolor.youtubeblack

import java.net.IDN

data class ServerInstallInput(
    val host: String,
    val port: Int,
    val user: String,
    val domain: String,
    val owner: String,
) {
    val origin: String
        get() = "https://$domain"

    companion object {
        /** Проверяет и нормализует поля формы установки. */
        fun parse(host: String, port: String, user: String, domain: String, owner: String): ServerInstallInput {
            // Brackets are stripped so a bracketed IPv6 address like [2001:db8::1] passes the
            // character check.
            val cleanHost = host.trim().removePrefix("[").removeSuffix("]")
            require(cleanHost.matches(Regex("[a-zA-Z0-9.:-]{1,253}")) && !cleanHost.startsWith("-")) {
                "Введите IP или имя VPS без ssh://"
            }
            // Text that is not a number, or a port such as 0 or 70000, becomes null and throws.
            val sshPort = port.toIntOrNull()?.takeIf { it in 1..65535 }
                ?: throw IllegalArgumentException("Проверьте SSH-порт")
            val sshUser = user.trim()
            require(sshUser.matches(Regex("[a-z_][a-z0-9_-]{0,31}"))) {
                "Проверьте имя пользователя SSH"
            }
            val cleanDomain = domain.trim().removePrefix("https://").trimEnd('/').lowercase()
            val punycode = IDN.toASCII(cleanDomain)
            require(punycode.length <= 253 && punycode.matches(Regex("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}"))) {
                "Введите домен, например video.example.org"
            }
            require(punycode != "id.example") {
                "Этот адрес занят центром входа"
            }
            // The owner must be a positive decimal of 1–19 digits with no leading zero.
            require(owner.matches(Regex("[1-9][0-9]{0,18}"))) {
                "Сначала войдите через Telegram на основном сервере"
            }
            return ServerInstallInput(
                host = cleanHost,
                port = sshPort,
                user = sshUser,
                domain = punycode,
                owner = owner,
            )
        }
    }
}
