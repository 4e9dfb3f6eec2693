/*
 * Checks three flows through AppDriver with StandInServer running: the hidden PIN prompt on the
 * about page, creating, renaming and deleting a collection from the header, and a favourite
 * surviving a restart of MainActivity. The tests tap and type by visible text and wait on
 * VideoCollections state or on screen text. The favourites test destroys its activity and builds a
 * new one, so what it finds must come from stored state.
 */
package ru.velvolor.youtubeblack

import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.velvolor.youtubeblack.standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CollectPinTest {
    @Test
    fun sevenTapsOnTheAppCardAskForThePinAndAWrongOneKeepsThePrivateTabHidden() {
        // No sign-in is made; the PIN flow runs without an account.
        StandInServer.start()
        val screen = AppDriver().skipIntro()
        screen.settingsPage("О приложении")
        // Taps on a phone put its windows in touch mode, where no field takes focus unasked.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // Seven taps on the version row are what bring up the PIN dialog.
        repeat(7) { screen.tap("Версия ") }
        screen.waitFor("the PIN dialog") { screen.shows("Private tab") }
        // Focus is asserted after touch mode is on, so the PIN field must request focus itself.
        assertTrue(screen.focused("PIN"))
        // A nine-digit code is entered, and the test expects it to be rejected.
        screen.type("PIN", "123456789")
        screen.tap("Open", exact = true)
        assertTrue(screen.shows("Incorrect PIN"))
        screen.tap("Cancel", exact = true)
        // After cancelling, both the stored visibility and the screen are checked.
        assertFalse(PrnPresentation.visible(screen.app))
        assertFalse(screen.shows("porn"))
    }
}

@RunWith(RobolectricTestRunner::class)
class CollectRenameDeleteTest {
    @Test
    fun aCollectionMadeInTheHeaderIsRenamedAndDeletedWhileEmptyFromItsTile() {
        val server = StandInServer.start()
        signInMainServer(server.signIn())
        val screen = AppDriver().skipIntro()
        // The header's create action is used only after the collections have loaded.
        screen.waitFor("the collections") { VideoCollections.state.value.loaded }
        screen.tap("Подборки")
        // The first Создать opens the name dialog, and the second confirms it.
        screen.tap("Создать", exact = true)
        screen.type("Название", "Луг")
        screen.tap("Создать", exact = true)
        // Creating a collection opens it, and the back-to-collections link shows that it did.
        screen.waitFor("the new collection opened") { screen.shows("К подборкам") }
        screen.tap("К подборкам")

        screen.tap("Действия с подборкой Луг")
        screen.tap("Переименовать")
        screen.type("Название", "Поле")
        screen.tap("Сохранить")
        // Comparing the whole name list also proves that the rename did not leave a second
        // collection.
        screen.waitFor("the renamed collection") { VideoCollections.state.value.snapshot.collections.map { it.name } == listOf("Поле") }
        screen.tap("Действия с подборкой Поле")
        // The first Удалить is the menu item, and the second is the confirmation dialog's button.
        screen.tap("Удалить", exact = true)
        assertTrue(screen.shows("Удалить подборку?"))
        screen.tap("Удалить", exact = true)
        screen.waitFor("no collections left") { VideoCollections.state.value.snapshot.collections.isEmpty() && !screen.shows("Поле") }
    }
}

@RunWith(RobolectricTestRunner::class)
class CollectFavouritesTest {
    @Test
    fun aVideoStarredInItsPlayerStaysInFavouritesAfterTheAppStartsAgain() {
        StandInServer.start()
        // phoneVideo returns the video's directory, and clip writes video.mp4 inside it.
        clip(phoneVideo("FFFFFFFFFFF", "Лесная тропа"), "video.mp4")
        val screen = AppDriver().skipIntro()
        screen.watch("Лесная тропа")
        // The star is set in the player before the player is closed.
        screen.tap("В избранное")
        screen.tap("Закрыть плеер")
        // Back out of the app and start it again from the launcher: the stored favourites are read anew.
        screen.controller.pause().stop().destroy()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The favourites tab is matched exactly, so no other label containing the word is tapped.
        screen.tap("Избранное", exact = true)
        screen.waitFor("the favourite after the new start") { screen.shows("Лесная тропа") }
    }
}
