/*
 * Builds a weekly sleep report image from per-day mood records and summary numbers, then shares
 * it. Any exception thrown while building or sharing is swallowed.
 */
package com.beltara.app.ui.screens.sleep

import android.content.Context

import com.beltara.app.data.remote.SleepRecordDto
import com.beltara.app.data.remote.SleepStatsDto
import com.beltara.app.ui.components.ReportShareCard
import com.beltara.app.ui.components.ShareBar
import com.beltara.app.ui.components.shareReportCard

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 用本周 7 天数据生成睡眠报告分享图并分享
 */
internal suspend fun shareWeeklyReport(
    context: Context,
    avgLabel: String,
    days: List<String>,
    checkedDays: Int,
    scored: List<Int>,
    avgScore: Double,
    stats: SleepStatsDto,
    byDate: Map<String, SleepRecordDto>,
) {
    try {
        // The range runs from six days before now through today, so a week ending on day 10 starts
        // on day 4.
        val range = "${SimpleDateFormat("M月d日", Locale.CHINESE).format(Date(System.currentTimeMillis() - 6 * 86_400_000L))} - " +
                SimpleDateFormat("M月d日", Locale.CHINESE).format(Date())
        val bars = days.map { date ->
            val entry = byDate[date]
            // A missing record or a blank mood scores 0; otherwise moodScore maps the mood.
            val sc = entry?.mood?.takeIf { it.isNotBlank() }?.let { moodScore(it) } ?: 0
            // A bar's height is score/5, so a score of 4 gives 0.8. The emoji is empty when there
            // is no record or when moodEmoji yields 🌙.
            ShareBar(
                date.takeLast(2),
                if (sc > 0) sc / 5f else 0f,
                date == todayDate(),
                if (entry != null) moodEmoji(entry.mood).takeIf { it != "🌙" }.orEmpty() else "",
            )
        }
        val cardStats = listOf(
            "打卡" to "$checkedDays/7 天",
            "平均心情" to if (scored.isEmpty()) "—" else "%.1f".format(avgScore),
            "连续" to "${stats.streak} 天 🔥",
        )
        val card = ReportShareCard("声梦 · 本周睡眠报告", range, avgLabel, bars, cardStats)
        shareReportCard(context, card)
    } catch (e: Throwable) {
        // 分享失败时忽略异常
    }
}
