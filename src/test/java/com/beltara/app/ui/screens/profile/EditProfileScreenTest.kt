/*
 * Edits the profile through its screen: once the current nickname is shown, the test replaces the
 * nickname and bio fields, saves, and waits for the close callback. Both the profile returned by
 * the repository and the nickname in local settings must then hold the new values, and the bio
 * must have lost its surrounding spaces.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.beltara.app.TestApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditProfileScreenTest {
    // The screen's own coroutines resume on the test's main thread (as on the device's), so its toast can show.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())

    @Test fun savesNicknameAndBio() {
        val c = TestApp.signedIn()
        // The current nickname is read only so the test can wait until the form has loaded it.
        val name = runBlocking { c.settings.nickname.first() }!!
        // Longer than 20 and 100 characters: the form allows 30 and 200.
        val nick = "夜听者".repeat(8)
        // 4 × 40 = 160 characters, within the 200 allowed.
        val bio = "每晚听雨".repeat(40)
        var closed = 0
        rule.setContent { EditProfileScreen(onClose = { closed++ }) }
        rule.waitUntil(10_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
        // Each field is found as an editable node that carries its label text.
        rule.onNode(hasSetTextAction() and hasText("昵称")).performTextReplacement(nick)
        // The padded spaces must be trimmed on save, since the stored bio is compared with the
        // bare text.
        rule.onNode(hasSetTextAction() and hasText("简介")).performTextReplacement("  $bio  ")
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(10_000) { closed == 1 }
        val me = runBlocking { c.libraryRepo.myProfile() }.getOrThrow()
        assertEquals(nick to bio, me.nickname to me.bio)
        assertEquals(nick, runBlocking { c.settings.nickname.first() })
    }
}
