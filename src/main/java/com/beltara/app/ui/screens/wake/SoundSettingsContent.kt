/*
 * Renders the wake-sound section of a settings list: a header, a short caption, and a three-column
 * grid with one tappable cell per entry in availableSounds. Each entry is an id and label pair.
 * The cell whose id equals the current sound value gets a tinted background, a primary-coloured
 * border and white text. Tapping a cell passes its id to onSoundClick, along with the scope,
 * settings store, context and the enabled, time, repeat and ramp states. Selection is recomputed
 * from sound on each recomposition, so the highlight follows any update to that state.
 */
package com.beltara.app.ui.screens.wake

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.beltara.app.data.local.SettingsStore
import com.beltara.app.ui.components.SectionHeader
import kotlinx.coroutines.CoroutineScope

@Composable
private fun LazyItemScope.SoundSettingsContent(
    sound: State<String>,
    scope: CoroutineScope,
    settings: SettingsStore,
    enabled: State<Boolean>,
    time: State<Pair<Int, Int>>,
    repeat: State<String>,
    ramp: State<Int>,
    context: Context,
    availableSounds: MutableState<List<Pair<String, String>>>
) = Column {
    SectionHeader("唤醒声")
    Text(
        "用一段清晨声景代替刺耳铃声",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
        modifier = Modifier.padding(top = 2.dp)
    )
    Spacer(Modifier.height(10.dp))
    // The grid's height comes from cellHeightFor applied to the option count, not from measuring
    // its own content. A lazy grid inside another vertically scrolling lazy list cannot be
    // measured with an unbounded height.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.height(cellHeightFor(availableSounds.value.size)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val soundList = availableSounds.value
        // Each pair is destructured with the id first and the display label second. An empty list
        // yields an empty grid sized by whatever cellHeightFor returns for zero.
        items(soundList) { (sid, name) ->
            val sel = sound.value == sid
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        if (sel) MaterialTheme.colorScheme.primary.copy(alpha = 0.26f)
                        else MaterialTheme.colorScheme.surface
                    )
                    .then(if (sel) Modifier.border(1.5.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(14.dp)) else Modifier)
                    .clickable { onSoundClick(scope, settings, sid, context, enabled, time, repeat, ramp) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center) {
                Text(
                    name,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (sel) Color.White else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
            }
        }
    }
}
