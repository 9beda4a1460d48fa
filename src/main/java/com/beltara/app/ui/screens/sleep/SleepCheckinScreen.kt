/*
 * Shows the sleep check-in page for a logged-in user from one SleepStatsDto loaded by
 * SleepViewModel. The page holds a streak header, the check-in form, a monitor card, the bedtime
 * goal, weekly mood bars, a weekly on-time report, this month's calendar and a monthly review.
 * Records are matched to days by their "yyyy-MM-dd" date strings, the same form that lastSevenDays
 * and todayDate produce. moodScore turns moods into scores 1 to 5 and scoreEmoji turns an average
 * back into an emoji. Bedtimes are compared on minutesFromNoon's scale so times after midnight
 * sort after the evening.
 */
package com.beltara.app.ui.screens.sleep

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.SleepRecordDto
import com.beltara.app.data.remote.SleepStatsDto
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.ui.components.LoadingView
import com.beltara.app.ui.components.LoginRequiredView
import com.beltara.app.util.UiState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** 心情选项，从好到差；key 是存到服务端的值。 */
internal val MOODS = listOf(
    MoodOption("great", "😄", "很棒"),
    MoodOption("good", "🙂", "不错"),
    MoodOption("okay", "😐", "一般"),
    MoodOption("tired", "😪", "疲惫"),
    MoodOption("bad", "😣", "糟糕"),
)

/** 心情分 1..5：很棒 5 … 糟糕 1；不认识的心情算 3。 */
internal fun moodScore(mood: String): Int =
    MOODS.indexOfFirst { it.key == mood }.let { if (it < 0) 3 else MOODS.size - it }

/**
 * Unknown or blank mood keys fall back to the moon emoji, which the calendar and weekly bars show
 * for records without a mood.
 */
internal fun moodEmoji(mood: String): String = MOODS.firstOrNull { it.key == mood }?.emoji ?: "🌙"

/**
 * Formats with the device's default time zone and the US locale, giving ASCII digits in the same
 * form as record dates.
 */
internal fun todayDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

/** 平均分（1..5）对应的心情表情。 */
private fun scoreEmoji(avg: Double): String = MOODS[MOODS.size - avg.roundToInt().coerceIn(1, MOODS.size)].emoji

/** 含今天在内的最近 7 天，旧的在前。 */
private fun lastSevenDays(): List<String> {
    // Steps back in whole 24-hour multiples from now, 6 down to 0, so the list is oldest first and
    // ends with today's date.
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    return (6 downTo 0).map { fmt.format(Date(System.currentTimeMillis() - it * 86_400_000L)) }
}

/** "HH:mm" 换成从中午起算的分钟数，让 23:30 排在 00:15 之前。 */
private fun minutesFromNoon(hhmm: String): Int? {
    // Splits on colons and drops parts that are not integers, so only a clean two-number string
    // passes; hours and minutes are not range-checked.
    val parts = hhmm.split(":").mapNotNull { it.trim().toIntOrNull() }
    if (parts.size != 2) return null
    // Shifting by 720 and wrapping at 1440 puts noon at 0: 23:30 gives 690, 00:15 gives 735 and
    // 11:59 gives 1439, so a bedtime after midnight compares as later.
    return (parts[0] * 60 + parts[1] + 720) % 1440
}

@Composable
fun SleepCheckinScreen(onBack: () -> Unit, onLoginClick: () -> Unit) {
    val context = LocalContext.current
    val container = (context.applicationContext as BeltaraApp).container
    // Created once per owner and reused on recomposition; the factory passes the app container in.
    val vm: SleepViewModel = viewModel { SleepViewModel(container) }
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val loggedIn by vm.isLoggedIn.collectAsStateWithLifecycle()

    // The effect is keyed on the message text, so a toast shows each time it changes to a new
    // non-null text; the same text twice in a row does not restart it.
    val message = uiState.value.message
    LaunchedEffect(message) {
        if (message != null) Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("睡眠打卡", style = MaterialTheme.typography.titleLarge)
        }

        // Login is checked before the stats state, so a logged-out user never sees the loading or
        // error views.
        if (!loggedIn) {
            LoginRequiredView(onLogin = onLoginClick, hint = "登录后记录每晚的心情和作息")
        } else when (val s = uiState.value.stats) {
            is UiState.Loading -> LoadingView(modifier = Modifier.fillMaxSize())
            is UiState.Error -> ErrorView(message = s.message, onRetry = vm::refresh, modifier = Modifier.fillMaxSize())
            is UiState.Success -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Cards in display order, each built from the same loaded stats.
                item { with(SleepCheckinStreakItem(s)) { Content() } }
                item { with(SleepCheckinCheckinItem(s, vm, uiState)) { Content() } }
                item { SleepMonitorCard() }
                item { with(SleepCheckinGoalItem(s, vm, uiState)) { Content() } }
                item { with(SleepCheckinWeeklyItem(s)) { Content() } }
                item { with(SleepCheckinWeeklyGoalReportItem(s)) { Content() } }
                item { with(SleepCheckinCalendarItem(s)) { Content() } }
                item { with(SleepCheckinMonthlyItem(s)) { Content() } }
            }
        }
    }
}

/**
 * Shared rounded surface container for the cards below; content is laid out as a column.
 */
@Composable
private fun SleepCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        content = content,
    )
}

@Composable
private fun CardHint(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun StreakHeader(data: SleepStatsDto) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF4C2A85), Color(0xFF7C5CFF))))
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔥", style = MaterialTheme.typography.headlineSmall)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text("连续打卡 ${data.streak} 天", style = MaterialTheme.typography.titleMedium, color = Color.White)
            Text(
                "最长 ${data.bestStreak} 天 · 累计 ${data.totalDays} 天",
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.82f),
            )
        }
    }
}

/** 睡前打卡：选心情、写一句话；今天已打过卡时再提交会更新今天的记录。 */
@Composable
internal fun CheckinCard(
    data: SleepStatsDto,
    submitting: Boolean,
    justCheckedIn: Boolean,
    onCheckin: (String, String) -> Unit,
) {
    // Fields start from today's record if there is one. remember has no key, so new stats arriving
    // while the card is shown do not overwrite what the user has picked or typed.
    var mood by remember { mutableStateOf(data.today?.mood.orEmpty()) }
    var note by remember { mutableStateOf(data.today?.note.orEmpty()) }
    SleepCard {
        Text(if (data.checkedToday) "今晚已打卡" else "睡前打卡", style = MaterialTheme.typography.titleMedium)
        CardHint(
            when {
                justCheckedIn -> "打卡成功，好梦 🌙"
                data.checkedToday -> "${data.today?.time.orEmpty()} 已打卡，心情可以再改"
                else -> "今晚感觉怎么样？"
            },
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Five equal-width cells, one per mood; a tap only changes the local selection, and
            // nothing is sent until the button is pressed.
            MOODS.forEach { m ->
                val on = mood == m.key
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)
                            else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.05f),
                        )
                        .clickable { mood = m.key }
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(m.emoji, style = MaterialTheme.typography.titleLarge)
                    Text(m.label, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = note,
            onValueChange = { note = it.take(200) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("写一句睡前的话（可选）") },
            maxLines = 3,
        )
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = { onCheckin(mood, note.trim()) },
            enabled = mood.isNotEmpty() && !submitting,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (submitting) "提交中…" else if (data.checkedToday) "更新打卡" else "打卡") }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GoalCard(data: SleepStatsDto, saving: Boolean, onSave: (String) -> Unit) {
    // Whether the time picker dialog is open; local to this card.
    var editing by remember { mutableStateOf(false) }
    SleepCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("就寝目标", style = MaterialTheme.typography.titleMedium)
                CardHint(data.goal?.let { "每晚 $it 前上床" } ?: "定一个规律的上床时间吧")
            }
            // Disabled while a save is running, so the dialog cannot be reopened meanwhile.
            OutlinedButton(onClick = { editing = true }, enabled = !saving) {
                Text(if (saving) "保存中…" else if (data.goal == null) "设置" else "修改")
            }
        }
    }
    if (editing) {
        // Appending 0, 0 pads the split so destructuring always finds an hour and a minute: "7"
        // gives 7 and 0, and parts that are not numbers become 0.
        val (h, m) = (data.goal ?: "23:00").split(":").map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
        // The modulo folds overflowing values back into range, e.g. "25:70" opens at 1:10. The
        // picker state exists only while the dialog is shown, so each opening starts from the
        // saved goal.
        val tp = rememberTimePickerState(initialHour = h % 24, initialMinute = m % 60, is24Hour = true)
        // Saving closes the dialog and sends a zero-padded "HH:mm" string, e.g. 7:05 as "07:05",
        // the form minutesFromNoon reads.
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                TextButton(onClick = {
                    editing = false
                    onSave(String.format(Locale.US, "%02d:%02d", tp.hour, tp.minute))
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("取消") } },
            title = { Text("设置就寝目标") },
            text = { TimePicker(state = tp) },
        )
    }
}

/** 最近 7 天的心情柱，可把本周报告分享成图片。 */
@Composable
internal fun WeeklyCard(data: SleepStatsDto) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val days = lastSevenDays()
    // associateBy keeps the last record for a date if the list has several.
    val byDate = data.records.associateBy { it.date }
    // A day counts as checked when it has any record, even one without a mood; scored keeps only
    // days with a non-blank mood.
    val checkedDays = days.count { it in byDate }
    val scored = days.mapNotNull { d -> byDate[d]?.mood?.takeIf { it.isNotBlank() }?.let { moodScore(it) } }
    // The average covers only scored days; with none, 0.0 is kept and the label says there is no
    // mood yet. Example: great, okay and bad score 5, 3 and 1, averaging 3.0, which scoreEmoji
    // turns back into the okay emoji.
    val avgScore = if (scored.isEmpty()) 0.0 else scored.average()
    val avgLabel = if (scored.isEmpty()) "这周还没有心情记录" else "本周平均心情 ${scoreEmoji(avgScore)}"
    SleepCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("本周睡眠", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // The share runs in the composition's coroutine scope with the values computed above,
            // so it is cancelled if the card leaves composition.
            IconButton(onClick = {
                scope.launch { shareWeeklyReport(context, avgLabel, days, checkedDays, scored, avgScore, data, byDate) }
            }) { Icon(Icons.Filled.Share, contentDescription = "分享周报") }
        }
        CardHint("打卡 $checkedDays/7 天 · $avgLabel")
        Spacer(Modifier.height(12.dp))
        // Bars stand on a shared bottom line inside a fixed 110 dp row.
        Row(Modifier.fillMaxWidth().height(110.dp), verticalAlignment = Alignment.Bottom) {
            days.forEach { d ->
                val r = byDate[d]
                // Score 0 means no record or no mood. The bar is 6 + 12 × score dp tall: a 6 dp
                // grey stub for 0, and 66 dp for a score of 5.
                val sc = r?.mood?.takeIf { it.isNotBlank() }?.let { moodScore(it) } ?: 0
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The emoji appears for any record, so a record without a mood shows the moon
                    // over a grey stub.
                    if (r != null) Text(moodEmoji(r.mood), style = MaterialTheme.typography.labelMedium)
                    Box(
                        Modifier
                            .padding(vertical = 4.dp)
                            .width(14.dp)
                            .height((6 + 12 * sc).dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(
                                if (sc > 0) Color(0xFF7C5CFF) else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f),
                            ),
                    )
                    // The last two characters of the date are the day of month; today's label is
                    // drawn in the primary color.
                    Text(
                        d.takeLast(2),
                        color = if (d == todayDate()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/** 本周按时上床：打卡时间不晚于就寝目标的晚数。 */
@Composable
internal fun WeeklyGoalReportCard(data: SleepStatsDto) {
    // The goal is converted to minutes from noon; a goal that is missing or fails to parse gives
    // null, and the hint shows instead of the report.
    val goal = data.goal?.let { minutesFromNoon(it) }
    val days = lastSevenDays()
    val byDate = data.records.associateBy { it.date }
    // A record is on time when its time is at or before the goal on the noon scale; an unparseable
    // time becomes Int.MAX_VALUE and is never on time. With a 23:30 goal (690), 22:00 (600) is on
    // time and 00:15 (735) is late.
    fun onTime(r: SleepRecordDto): Boolean = goal != null && (minutesFromNoon(r.time) ?: Int.MAX_VALUE) <= goal
    SleepCard {
        Text("作息达成", style = MaterialTheme.typography.titleMedium)
        if (goal == null) {
            CardHint("设置就寝目标后，这里会统计每晚是否按时上床")
        } else {
            // The first count is days with any record; the second is the on-time ones among them.
            CardHint("本周 ${days.count { it in byDate }} 晚打卡，${days.count { d -> byDate[d]?.let(::onTime) == true }} 晚在 ${data.goal} 前")
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth()) {
                days.forEach { d ->
                    val r = byDate[d]
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        // A dot for no record, a check for on time, a cross for late.
                        Text(
                            when { r == null -> "·"; onTime(r) -> "✓"; else -> "✗" },
                            color = if (r != null && onTime(r)) Color(0xFF4DD6C4) else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(d.takeLast(2), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

/** 本月日历：打过卡的日子显示当天的心情。 */
@Composable
internal fun CalendarCard(data: SleepStatsDto) {
    // Uses the device's current date and default calendar settings.
    val cal = Calendar.getInstance()
    val year = cal.get(Calendar.YEAR)
    val month = cal.get(Calendar.MONTH) + 1
    val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    // Moving to the 1st makes DAY_OF_WEEK give the weekday the month starts on. Calendar numbers
    // Sunday 1 to Saturday 7, and (day + 5) % 7 turns that into Monday-first blanks: Monday gives
    // 0, Sunday gives 6.
    cal.set(Calendar.DAY_OF_MONTH, 1)
    // 周一排在第一列
    val lead = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
    val byDate = data.records.associateBy { it.date }
    SleepCard {
        Text("${month}月打卡日历", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth()) {
            listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                Text(it, Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
            }
        }
        // Rows are the blanks plus the days, rounded up to whole weeks: 6 blanks and 31 days give
        // (6 + 31 + 6) / 7 = 6 rows.
        repeat((lead + daysInMonth + 6) / 7) { week ->
            Row(Modifier.fillMaxWidth()) {
                repeat(7) { col ->
                    val day = week * 7 + col - lead + 1
                    // The key is built in the records' "yyyy-MM-dd" form; it is looked up for
                    // every cell but used only for real days.
                    val r = byDate[String.format(Locale.US, "%04d-%02d-%02d", year, month, day)]
                    Column(Modifier.weight(1f).height(42.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        if (day in 1..daysInMonth) {
                            Text(
                                "$day",
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = if (r != null) 0.9f else 0.45f),
                                style = MaterialTheme.typography.labelSmall,
                            )
                            if (r != null) Text(moodEmoji(r.mood), style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }
    }
}

/** 按月回顾：每月打卡天数和平均心情。 */
@Composable
internal fun MonthlyCard(data: SleepStatsDto) {
    // Groups records by their "yyyy-MM" prefix; the zero-padded keys sort correctly as strings, so
    // the first six are the six latest months that have records.
    val months = data.records.groupBy { it.date.take(7) }.entries.sortedByDescending { it.key }.take(6)
    SleepCard {
        Text("月度回顾", style = MaterialTheme.typography.titleMedium)
        if (months.isEmpty()) CardHint("还没有打卡记录")
        months.forEach { (ym, list) ->
            val scored = list.filter { it.mood.isNotBlank() }.map { moodScore(it.mood) }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Year from the first four characters and month from the rest with any leading
                // zero removed, so "03" shows as 3.
                Text("${ym.take(4)}年${ym.drop(5).trimStart('0')}月", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Text("打卡 ${list.size} 天", style = MaterialTheme.typography.labelMedium)
                if (scored.isNotEmpty()) {
                    Spacer(Modifier.width(8.dp))
                    // The average is rounded, clamped to 1..5 and mapped back through MOODS, e.g.
                    // 4.4 rounds to 4, the good emoji.
                    Text(scoreEmoji(scored.average()), style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}
