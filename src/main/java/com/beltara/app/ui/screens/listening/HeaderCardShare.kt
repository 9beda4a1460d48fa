/*
 * Builds a weekly report card from the stats and per-day entries, scaling each day's minutes
 * against the busiest day, then shares it with the given context.
 */
package com.beltara.app.ui.screens.listening

import android.content.Context
import com.beltara.app.data.remote.ListenDayDto
import com.beltara.app.data.remote.ListeningStatsDto
import com.beltara.app.ui.components.ReportShareCard
import com.beltara.app.ui.components.ShareBar
import com.beltara.app.ui.components.shareReportCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 生成本周聆听报告卡片并分享；出错时静默忽略。 */
internal class HeaderCardShare(
    private val week: List<ListenDayDto>,
    private val shareContext: Context,
    private val stats: ListeningStatsDto,
) {
    suspend operator fun invoke() {
        runCatching {
            // Takes each day's whole minutes and keeps the largest, with a floor of 1 so the
            // division below is never by zero. For example, 90s and 1500s give 25, and an empty
            // week gives 1.
            val maxMin = (week.maxOfOrNull { it.sec / 60 } ?: 0).coerceAtLeast(1)
            val card = ReportShareCard(
                title = "声梦 · 聆听报告",
                period = SimpleDateFormat("M月d日", Locale.CHINESE).format(Date()) + " · 本周声音时光",
                caption = stats.comment,
                bars = week.mapIndexed { i, w ->
                    ShareBar(w.label, (w.sec / 60).toFloat() / maxMin, i == week.lastIndex, if (w.sec >= 30 * 60) "🎵" else "")
                },
                stats = listOf(
                    "本周" to prettyMinutes(stats.weekSec),
                    "累计" to "${stats.totalCount} 次",
                    "连续" to "${stats.listenStreak} 天",
                ),
            )
            shareReportCard(shareContext, card)
        }
    }
}
