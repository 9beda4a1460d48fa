/*
 * Walks the soundscape preset dialogs for a signed-in user. A built-in scene sets three mixer
 * layers, which are saved under a name and then deleted. The mix is then shared and its
 * six-character code is copied to the clipboard. After the mixer is cleared, importing the code
 * brings the same three layers back. Each step is checked on screen and also against
 * c.mixerEngine, c.libraryRepo, the clipboard or the toasts Robolectric records.
 */
package com.beltara.app.ui.screens.mixer

import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.beltara.app.BeltaraApp
import com.beltara.app.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
// 320dp wide: at 411dp a Compose dialog's window under Robolectric never gets laid out, so the test never idles.
@Config(qualifiers = "w320dp-h2400dp")
class SoundscapePresetDialogsTest {
    @get:Rule val rule = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<BeltaraApp>()

    private fun waitText(t: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Replaces the text of the single editable node; onNode fails if there are none or several.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test fun myPresetSavedAndDeletedAndShareCodeImported() {
        val c = TestApp.signedIn()
        rule.setContent { SoundscapeScreen(onLogin = {}) }
        waitText("海边小屋")
        rule.onNodeWithText("海边小屋").performClick()
        // The layer volumes "海边小屋" must produce; the import at the end must restore exactly this
        // map.
        val mix = mapOf("waves" to 0.8f, "wind" to 0.3f, "fire" to 0.4f)
        assertEquals(mix, c.mixerEngine.active.value)

        rule.onNodeWithText("保存").performClick()
        type("海风篝火")
        // onLast picks the later of the two "保存" nodes, the dialog's button rather than the
        // screen's.
        rule.onAllNodesWithText("保存").onLast().performClick()
        waitText("海风篝火")
        // Polled, because the toast only appears once saving has completed.
        rule.waitUntil(5_000) { ShadowToast.showedToast("已保存方案「海风篝火」") }
        rule.onNodeWithContentDescription("删除方案海风篝火").performClick()
        rule.onNodeWithText("删除").performClick()
        waitText("海风篝火", present = false)
        // Deletion is confirmed on the server: no presets remain.
        assertTrue(runBlocking { c.libraryRepo.mixerPresets() }.getOrThrow().isEmpty())

        rule.onNodeWithText("分享").performClick()
        // Matches any node holding a text of exactly six uppercase letters or digits, which is
        // read as the share code.
        val codeNode = SemanticsMatcher("share code") { n ->
            SemanticsProperties.Text in n.config && n.config[SemanticsProperties.Text].any { Regex("[A-Z0-9]{6}").matches(it.text) }
        }
        rule.waitUntil(10_000) { rule.onAllNodes(codeNode).fetchSemanticsNodes().isNotEmpty() }
        val code = rule.onNode(codeNode).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        rule.onNodeWithText("复制").performClick()
        // The clipboard must hold the same code the dialog displays.
        assertEquals(code, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("\uD83D\uDD17 输码导入").performScrollTo().performClick()
        // The code is padded with spaces; the import is expected to accept it anyway.
        type(" $code ")
        rule.onNodeWithText("导入").performClick()
        // The import lands on the main looper, which only a wait on the screen's nodes runs under Robolectric.
        waitText("正在叠加 3/6 层")
        // The import restores the same three layers and volumes, which is why the screen reads
        // 3/6.
        assertEquals(mix, c.mixerEngine.active.value)
        rule.waitForIdle()
        // The toast reports the imported preset's name and its count of 3 layers.
        assertTrue(ShadowToast.showedToast("已导入方案「我的声境」，共 3 层声音"))
    }
}
