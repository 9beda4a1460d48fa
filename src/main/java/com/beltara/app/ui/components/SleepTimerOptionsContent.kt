/*
 * Renders the sleep-timer dialog. SleepTimerOptionsDialog wraps each caller callback so that it
 * also calls onDismiss. It then builds a SleepTimerOptionsContent from those wrapped callbacks and
 * invokes it straight away as the AlertDialog text slot. The content object is a composable
 * function value that lays out the hint, a row of minute buttons, an optional play-end button and,
 * while a timer is active, a cancel button.
 */
package com.beltara.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.beltara.app.R

/**
 * SleepTimerOptionsDialog 的内容体：提示文字、分钟选项、播完停止与取消定时。
 */
internal class SleepTimerOptionsContent(
    private val hint: String,
    private val onPlayEnd: (() -> Unit)?,
    private val active: Boolean,
    private val onCancelTimer: () -> Unit,
    private val onPick: (Int) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = hint,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.78f),
            )
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each button passes its literal minute count to onPick, so tapping the middle
                // button calls onPick(30). The label text is built from the same value, so the
                // label and the picked value always match.
                for (m in listOf(15, 30, 60)) {
                    // weight(1f) gives the three buttons equal widths across the row.
                    OutlinedButton(onClick = { onPick(m) }, modifier = Modifier.weight(1f)) {
                        Text("$m 分钟")
                    }
                }
            }
            // This button appears only when a callback was supplied. The dialog passes null
            // through unchanged when its own onPlayEnd is null.
            if (onPlayEnd != null) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = onPlayEnd, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.sleep_timer_play_end))
                }
            }
            // The cancel button depends only on active, not on whether onPlayEnd was given.
            if (active) {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onCancelTimer, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.sleep_timer_cancel))
                }
            }
        }
    }
}

/**
 * 睡眠定时对话框：选 15/30/60 分钟、播完本首（onPlayEnd 非空时）或取消定时；任一选择后关闭。
 */
@Composable
fun SleepTimerOptionsDialog(
    hint: String,
    active: Boolean,
    onPick: (Int) -> Unit,
    onCancelTimer: () -> Unit,
    onDismiss: () -> Unit,
    onPlayEnd: (() -> Unit)? = null,
) {
    // confirmButton is empty. The dialog closes through the dismiss button, a dismiss request, or
    // any option, because every wrapped callback runs the caller's action first and then
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("睡眠定时") },
        text = {
            SleepTimerOptionsContent(
                hint,
                onPlayEnd?.let { { it(); onDismiss() } },
                active,
                { onCancelTimer(); onDismiss() },
                { onPick(it); onDismiss() },
            )()
        },
    )
}
