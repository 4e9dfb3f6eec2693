/*
 * Fixed-message IllegalStateException asking the user to sign in so collections can sync.
 */
package ru.velvolor.youtubeblack

internal class VideoCollectionsSignInException :
    IllegalStateException("Войдите в аккаунт для синхронизации подборок")
