/*
 * Shows a track's comments in an expanded bottom sheet and lets a logged-in user post a new one.
 * When the sheet opens it fetches the comments for the track, and the result fills either the
 * comment list or an error message; until one of them is set, a loading view shows. A post goes
 * through the same repository in a coroutine. On success the new comment is placed at the head of
 * the local list, the input is cleared and onPosted is called. The sending flag blocks a second
 * post until the first one returns.
 */
package com.beltara.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.CommentDto
import com.beltara.app.data.remote.TrackDto
import kotlinx.coroutines.launch

/** 歌曲评论面板：底部弹层列出评论、登录用户可发送新评论。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentsSheet(
    track: TrackDto,
    loggedIn: Boolean,
    onDismiss: () -> Unit,
    onPosted: () -> Unit,
    navToLogin: () -> Unit,
    onUserClick: (Long) -> Unit = {},
) {
    // The cast throws ClassCastException if the application object is not a BeltaraApp.
    val app = LocalContext.current.applicationContext as BeltaraApp
    val container = app.container
    // With skipPartiallyExpanded set, the sheet opens straight to full expansion instead of
    // stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Null means the list has not loaded yet, which is different from an empty list, so the
    // loading and empty views can each be chosen.
    var comments by remember { mutableStateOf<List<CommentDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var input by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    // The effect is keyed on track.id, so it reruns for a different track and is cancelled when
    // the sheet leaves composition.
    LaunchedEffect(track.id) {
        container.libraryRepo.comments(track.id)
            .onSuccess { comments = it }
            .onFailure { error = it.message }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            Modifier.fillMaxWidth().heightIn(min = 360.dp).padding(horizontal = 20.dp).padding(bottom = 20.dp),
        ) {
            // Before the list loads, the header shows track.commentCount. After that it shows the
            // loaded size, so 5 loaded plus one posted shows 6.
            Text("评论 ${comments?.size ?: track.commentCount}", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(track.title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f), maxLines = 1)
            Spacer(Modifier.height(12.dp))

            // The error branch comes first, so once an error is set, including by a failed post,
            // it replaces the list area.
            when {
                // The elvis fallback is needed because a delegated state property cannot be
                // smart-cast to non-null.
                error != null -> Text(error ?: "", color = MaterialTheme.colorScheme.error)
                comments == null -> LoadingView()
                // Because the branches are checked in order, comments is non-null here.
                comments!!.isEmpty() -> EmptyView("还没有评论，来抢沙发～")
                else -> LazyColumn(
                    Modifier.fillMaxWidth().weight(1f, fill = false).heightIn(max = 320.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying rows by comment id keeps each row's identity when a new comment is
                    // prepended. LazyColumn throws if two comments share an id.
                    itemsIndexed(comments!!, key = { _, c -> c.id }) { _, c ->
                        val clickProfile = if (c.userId > 0) Modifier.clickable { onUserClick(c.userId) } else Modifier
                        Row(verticalAlignment = Alignment.Top) {
                            // The avatar and the text column share one click modifier, and for a
                            // userId of 0 or below neither of them is clickable.
                            Avatar(c.avatar, c.nickname, c.userId, Modifier.size(30.dp).then(clickProfile))
                            Column(Modifier.weight(1f).padding(start = 10.dp).then(clickProfile)) {
                                Text(c.nickname, style = MaterialTheme.typography.labelMedium)
                                Text(c.content, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 2.dp))
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            if (loggedIn) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = input,
                        onValueChange = { if (it.length <= 200) input = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("说点什么…") },
                        singleLine = true,
                        shape = RoundedCornerShape(999.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Button(
                        onClick = {
                            val text = input.trim()
                            if (text.isNotBlank() && !sending) {
                                // The flag is set before the launch, so a second tap that arrives
                                // before the coroutine runs fails the check.
                                sending = true
                                // The scope belongs to this composition, so closing the sheet
                                // cancels a post still in flight.
                                scope.launch {
                                    container.libraryRepo.postComment(track.id, text)
                                        .onSuccess { newC -> comments = listOf(newC) + (comments ?: emptyList()); input = ""; onPosted() }
                                        .onFailure { error = it.message }
                                    // This line runs after either outcome and re-enables the
                                    // button.
                                    sending = false
                                }
                            }
                        },
                        enabled = input.isNotBlank() && !sending,
                    ) { Text("发送") }
                }
            } else {
                // A logged-out user sees only this button in place of the input row.
                Button(onClick = navToLogin, modifier = Modifier.fillMaxWidth()) { Text("登录后评论") }
            }
        }
    }
}
