/*
 * Drives the creation studio under Robolectric through five scenarios. First, an AI generation job
 * is polled until its track plays. Second, a failing job's error is read from a CreateViewModel
 * built directly on the container. Third, a cloned voice is recorded from a fake microphone,
 * uploaded, listed and deleted, and a voice is then created from a text description. Fourth, a
 * live recording under three seconds is refused, and a longer one is published with a title and
 * topic. Fifth, a voice sample whose audio fails to load is tried. The helpers advance the main
 * looper while waiting, so delayed main-thread work runs in fake time.
 */
package com.beltara.app.ui.screens.create

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.beltara.app.BeltaraApp
import com.beltara.app.TestApp
import com.beltara.app.data.remote.UserVoiceDto
import com.beltara.app.player.PlaybackService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class StudioScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * A getter, so the application is looked up on each access rather than stored in the test
     * instance.
     */
    private val app get() = ApplicationProvider.getApplicationContext<BeltaraApp>()

    /** Waits for [done], letting the main looper's clock run so the view model's job polling moves on. */
    private fun waitFor(ms: Long = 10_000, done: () -> Boolean) = rule.waitUntil(ms) {
        // Each poll first idles the main looper by 100 ms of fake time, then checks done. Without
        // this, work the view model posts with a delay would never run during the wait.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); done()
    }

    /**
     * With present = false it waits for the text to disappear. substring = true lets a fragment
     * such as "8 秒样本" match a longer label.
     */
    private fun waitText(t: String, present: Boolean = true) =
        waitFor { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() == present }

    @Volatile private var micLeft = 0

    /** A granted microphone that delivers [seconds] of 16 kHz audio to the next recording, then nothing. */
    private fun microphone(seconds: Int) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The value counts samples, not bytes: 16 000 per second. So microphone(8) allows 128 000
        // shorts and microphone(2) allows 32 000.
        micLeft = seconds * 16_000
        // The source is set on ShadowAudioRecord as a whole. A later microphone call keeps the
        // same reading logic but refills micLeft.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // Each read pauses 2 ms, so draining the budget takes many reads spread over real
                // time.
                Thread.sleep(2)
                // A read returns at most what is left. A request for 1024 samples with 300 left
                // returns 300 and leaves 0; after that, every read returns 0.
                val n = minOf(size, micLeft).also { micLeft -= it }
                // Only the returned span, from off to off + n, is filled with a constant nonzero
                // level.
                a.fill(1200, off, off + n)
                return n
            }
        })
    }

    /** Records through the button with [description] until the stand-in microphone has run dry. */
    private fun record(description: String, stop: String) {
        // The test waits until every sample microphone provided has been read, then presses stop.
        // This way the take holds the full scripted length.
        rule.onNodeWithContentDescription(description).performClick()
        waitFor { micLeft == 0 }
        rule.onNodeWithContentDescription(stop).performClick()
    }

    @Test fun aiJobIsPolledUntilItsTrackPlaysAndAFailedJobShowsItsError() {
        val c = TestApp.signedIn()
        // Counts onOpenPlayer calls; tapping the finished card must make it exactly 1.
        var opened = 0
        rule.setContent { StudioScreen(onOpenPlayer = { opened++ }) }
        rule.onNodeWithText("音乐").performClick()
        rule.onNodeWithText("1 分钟").performClick()
        rule.onNode(hasSetTextAction() and hasText("描述你想听的声音")).performTextInput("雨夜里的钢琴小夜曲")
        rule.onNodeWithText("开始生成").performClick()
        // Generation runs as a polled job, so this wait allows 30 s instead of the default 10 s.
        waitFor(30_000) { rule.onAllNodesWithText("创作完成").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("01:00").assertExists()
        rule.onNodeWithText("创作完成").performClick()
        assertEquals(1, opened)
        // The current track's title must equal the prompt typed above, which ties playback to this
        // job.
        waitFor { c.playerConnection.state.value.currentTrack?.title == "雨夜里的钢琴小夜曲" }

        // A clone voice deleted after it was picked makes the job fail; its error is shown.
        val v = runBlocking { c.libraryRepo.createVoiceDesign("临时音色", "温柔的女声，语速很慢") }.getOrThrow()
        // Built outside the composition on the same container, so its ui state can be driven and
        // read directly.
        val vm = CreateViewModel(c)
        // Voices load asynchronously; the voice is only selected once the new id is in the list.
        waitFor { vm.ui.value.voices.any { it.id == v.id } }
        // The "clone:" prefix plus the id selects the voice. Deleting it on the next line means
        // the selection points at a missing voice when generate runs.
        vm.setType("voice"); vm.setVoice("clone:${v.id}"); vm.setPrompt("晚安，做个好梦")
        runBlocking { c.libraryRepo.deleteVoice(v.id) }.getOrThrow()
        vm.generate()
        // generating turning false marks the end of the job either way; error is read only after
        // that.
        waitFor(30_000) { !vm.ui.value.generating }
        assertEquals("所选音色不存在或已删除", vm.ui.value.error)
    }

    @Test fun voiceIsRecordedUploadedListedAndDeletedAndADesignedVoiceIsCreated() {
        val c = TestApp.signedIn()
        // Eight seconds at 16 kHz, which the list later shows as "8 秒样本".
        microphone(8)
        rule.setContent { StudioScreen(onOpenPlayer = {}) }
        rule.onNodeWithText("朗读").performClick()
        rule.onNodeWithText("管理我的音色").performClick()
        rule.onNode(hasSetTextAction() and hasText("给这个音色起个名字")).performTextInput("我的晚安声")
        record("录音", "停止")
        waitText("录音完成，可以上传了")
        rule.onNodeWithText("上传音色").performClick()
        waitText("8 秒样本")
        // The upload is confirmed through the repository as well as on screen.
        assertEquals(listOf("我的晚安声"), runBlocking { c.libraryRepo.userVoices() }.getOrThrow().map { it.name })
        rule.onNodeWithContentDescription("删除").performClick()
        // Deletion is checked twice: the row disappears, and userVoices comes back empty.
        waitText("8 秒样本", present = false)
        assertTrue(runBlocking { c.libraryRepo.userVoices() }.getOrThrow().isEmpty())

        rule.onNodeWithText("\uD83C\uDFA8 描述音色").performClick()
        rule.onNode(hasSetTextAction() and hasText("音色描述（5-200 字）")).performTextInput("低沉温暖的男声，语速舒缓")
        rule.onNode(hasSetTextAction() and hasText("起个名字（≤20字）")).performTextInput("深夜电台")
        rule.onNodeWithText("创建音色").performClick()
        waitText("描述生成")
        // single fails unless exactly one voice has this name, and that voice's kind must be
        // "design".
        assertEquals("design", runBlocking { c.libraryRepo.userVoices() }.getOrThrow().single { it.name == "深夜电台" }.kind)
    }

    @Test fun liveRecordingIsUploadedWithTitleAndTopic() {
        val c = TestApp.signedIn()
        microphone(2)
        rule.setContent { StudioScreen(onOpenPlayer = {}) }
        rule.onNode(hasSetTextAction() and hasText("标题")).performTextInput("窗外的蛙鸣")
        rule.onNodeWithText("#雨夜").performClick()
        // Two seconds is below the three-second minimum.
        record("开始录音", "停止录音")
        waitText("录音太短，至少 3 秒")
        // The second take gets four seconds. This call resets micLeft, which the first take
        // drained to 0.
        microphone(4)
        record("开始录音", "停止录音")
        rule.onNodeWithText("发布").performClick()
        waitText("创作完成")
        val t = runBlocking { c.libraryRepo.myCreations() }.getOrThrow().first { it.title == "窗外的蛙鸣" }
        assertEquals("窗外的蛙鸣" to "雨夜", t.title to t.topic)
        // The stored duration comes from the four-second take, not the rejected two-second one.
        assertEquals(4, t.durationSec)
    }

    @Test fun aVoiceSampleThatCannotLoadLeavesTheSheetOpen() {
        // Only a container is needed here, because the sheet is given a hand-built voice rather
        // than one loaded from the server.
        val c = TestApp.container()
        val voice = UserVoiceDto(1, "我的晚安声", audioUrl = "/media/voice/missing.wav", durationSec = 8)
        // ShadowMediaPlayer throws this IOException only for this exact data source. The URL is
        // therefore built with c.absoluteUrl from the same relative path the voice carries.
        ShadowMediaPlayer.addException(DataSource.toDataSource(c.absoluteUrl(voice.audioUrl)), IOException("unreachable"))
        // The four callbacks do nothing; only the preview button's response to a load failure is
        // exercised.
        rule.setContent { VoiceManagerSheet(listOf(voice), { _, _, _ -> }, { _, _, _ -> }, {}, {}) }
        rule.onNodeWithContentDescription("试听").performClick()
        rule.waitForIdle()
        // The sample row is still present after the failed preview, which shows the sheet did not
        // close.
        rule.onNodeWithText("8 秒样本").assertExists()
    }
}
