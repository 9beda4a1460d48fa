/*
 * Shows a "重复" section header above a row of filter chips, one for each REPEAT_OPTIONS entry.
 * Tapping a chip launches a coroutine that saves the full wake alarm settings with that chip's
 * option as the repeat value. It then reschedules the alarm, and the other settings are taken from
 * their State objects.
 */
package com.beltara.app.ui.screens.wake

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.beltara.app.alarm.WakeAlarmScheduler
import com.beltara.app.data.local.SettingsStore
import com.beltara.app.ui.components.SectionHeader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 唤醒设置中的“重复”选项行：选中某项后写入闹钟设置并重新调度。 */
@Composable
internal fun LazyItemScope.WakeRepeatItem(
    scope: CoroutineScope,
    store: SettingsStore,
    enabled: State<Boolean>,
    time: State<Pair<Int, Int>>,
    sound: State<String>,
    ramp: State<Int>,
    context: Context,
    repeat: State<String>,
) {
    Column {
        SectionHeader(title = "重复")
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each entry splits into the stored option value and its display text. A chip counts
            // as selected when its option equals the current repeat value.
            REPEAT_OPTIONS.forEach { (option, display) ->
                val selected = repeat.value == option
                // A selected chip gets the primary color at 30% alpha as its container color and
                // white label text.
                FilterChip(
                    selected = selected,
                    onClick = {
                        scope.launch {
                            // Only the repeat slot takes the tapped option. Enabled, hour, minute,
                            // sound and ramp are read from State when the coroutine runs. Tapping
                            // a chip that is already selected still saves and reschedules.
                            store.setWakeAlarm(
                                enabled.value,
                                time.value.first,
                                time.value.second,
                                option,
                                sound.value,
                                ramp.value,
                            )
                            // This runs only after setWakeAlarm returns in the same coroutine, so
                            // rescheduling always follows the save.
                            WakeAlarmScheduler.reschedule(context)
                        }
                    },
                    label = {
                        Text(display)
                    },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.3F),
                        selectedLabelColor = Color.White,
                    ),
                )
            }
        }
    }
}
