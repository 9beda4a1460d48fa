/*
 * Checks the sleep-monitor card, covering the report of the latest saved session, starting and
 * stopping the monitor service, and the hour labels under its histogram. Each test writes a
 * session through SleepMonitorStore before it composes the card. The first test also sets the
 * service's shared state flow directly. The @After resets that flow to Idle so a Monitoring state
 * cannot leak into the next test.
 */
package com.beltara.app.ui.screens.sleep

import android.Manifest
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltara.app.BeltaraApp
import com.beltara.app.sleepmon.SleepMonitorService
import com.beltara.app.sleepmon.SleepMonitorState
import com.beltara.app.sleepmon.SleepMonitorStore
import com.beltara.app.sleepmon.SleepSegment
import com.beltara.app.sleepmon.SleepSession
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class SleepMonitorCardTest {
    @get:Rule val rule = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<BeltaraApp>()

    @After fun backToIdle() { SleepMonitorService.state.value = SleepMonitorState.Idle }

    @Test fun monitorStartsAndStopsFromTheCard_andLastNightsReportListsItsClips() {
        // The session runs from eight hours ago until now and holds one 4000 ms clip an hour after
        // its start.
        val start = System.currentTimeMillis() - 8 * 3_600_000L
        val clipAt = start + 3_600_000L
        val dir = SleepMonitorStore.newSessionDir(app)
        // The clip file must exist in the session folder; this test never checks its content.
        File(dir, "seg-0.wav").writeBytes(ByteArray(64))
        SleepMonitorStore.save(dir, SleepSession(start, start + 8 * 3_600_000L, listOf(SleepSegment("seg-0.wav", clipAt, 4_000L, -20f, 0.05f, "20,60,40"))))
        rule.setContent { SleepMonitorCard() }
        rule.onNodeWithText("昨夜报告").assertExists()
        // One clip is counted as "1 段". Its start shows as local HH:mm, and its 4000 ms length
        // shows as 4″.
        rule.onNodeWithText("1 段").assertExists()
        rule.onNodeWithText(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(clipAt))).assertExists()
        rule.onNodeWithText("4″").assertExists()

        // Without the microphone permission the system is asked first and nothing starts.
        fun started() = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        // Drains any services recorded earlier, so the next call returns only the starts caused by
        // the following tap.
        started()
        rule.onNodeWithText("躺下，开始今晚的监测").performClick()
        // With RECORD_AUDIO not yet granted, the tap starts no service.
        assertEquals(emptyList<String>(), started())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithText("躺下，开始今晚的监测").performClick()
        assertEquals(listOf(SleepMonitorService::class.java.name), started())

        // The state flow is set by hand to Monitoring with a count of 2, which the card must show
        // as "已记录 2 段".
        SleepMonitorService.state.value = SleepMonitorState.Monitoring(System.currentTimeMillis(), 2, 0L)
        rule.onNodeWithText("已记录 2 段").assertExists()
        rule.onNodeWithText("醒啦，生成昨夜报告").performClick()
        // Drains Robolectric's record of stopped services; the monitor service must be among them.
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue(SleepMonitorService::class.java.name in stopped)
    }

    @Test fun histogramLabelsSitUnderTheirHoursBars() {
        val start = System.currentTimeMillis() - 8 * 3_600_000L
        val dir = SleepMonitorStore.newSessionDir(app)
        SleepMonitorStore.save(dir, SleepSession(start, start + 8 * 3_600_000L, listOf(SleepSegment("seg-0.wav", start, 4_000L, -20f, 0.05f, "20,60,40"))))
        rule.setContent { SleepMonitorCard() }
        // The 24 bars start at midnight on the left edge, so 0, 6, 12 and 18 o'clock sit a quarter apart.
        val lefts = listOf("午夜", "上午6点", "中午", "下午6点").map { rule.onNodeWithText(it).getBoundsInRoot().left.value }
        val quarter = lefts[1] - lefts[0]
        assertTrue(quarter > 0f)
        // The 0.5 tolerance absorbs rounding in the label positions.
        assertEquals(quarter, lefts[2] - lefts[1], 0.5f)
        assertEquals(quarter, lefts[3] - lefts[2], 0.5f)
    }
}
