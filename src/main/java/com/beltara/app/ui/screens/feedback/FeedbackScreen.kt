/*
 * Shows a feedback form and the user's own submitted feedback with its handling status. Login
 * state comes from whether a token is stored: null shows a loading view, false shows a login
 * prompt, and true shows the form and history list. All form fields, the sending flag, the history
 * list and the error message are held here as state objects. They are passed to the form and error
 * items, so changes written to them recompose this screen. History is fetched whenever login state
 * becomes true, and FeedbackCard turns raw category and status codes into display labels.
 */
package com.beltara.app.ui.screens.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.FeedbackDto
import com.beltara.app.ui.components.LoadingView
import com.beltara.app.ui.components.LoginRequiredView
import kotlinx.coroutines.flow.map

/** 反馈分类：(提交值, 显示名)。 */
internal val CATEGORIES = listOf(
    "feature" to "功能建议",
    "bug" to "问题反馈",
    "content" to "内容需求",
    "other" to "其他",
)

/** 意见反馈：提交表单 +「我的反馈」处理进度；未登录时先去登录。 */
@Composable
fun FeedbackScreen(onBack: () -> Unit, onLogin: () -> Unit) {
    val context = LocalContext.current
    val container = (context.applicationContext as BeltaraApp).container
    val scope = rememberCoroutineScope()
    // null until the stored token has been read.
    val loggedIn by remember { container.settings.token.map { it != null } }.collectAsStateWithLifecycle(initialValue = null)
    // Holds the submit value, not the display name, and starts on the first category, "feature".
    val categoryState = remember { mutableStateOf(CATEGORIES.first().first) }
    val contentState = remember { mutableStateOf("") }
    val contactState = remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    val mineState = remember { mutableStateOf(emptyList<FeedbackDto>()) }
    val errorState = remember { mutableStateOf<String?>(null) }

    // Keyed on loggedIn, so the fetch reruns when login state changes and does nothing while it is
    // null or false. A success replaces the list and clears any earlier error. A failure keeps the
    // previous list and stores only the message.
    LaunchedEffect(loggedIn) {
        if (loggedIn == true) container.feedbackRepo.myFeedback()
            .onSuccess { mineState.value = it; errorState.value = null }
            .onFailure { errorState.value = it.message }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("意见反馈", style = MaterialTheme.typography.titleLarge)
        }
        // loggedIn is a nullable Boolean, so the when covers all three cases without an else.
        when (loggedIn) {
            null -> LoadingView(Modifier.fillMaxSize())
            false -> LoginRequiredView(onLogin = onLogin, hint = "登录后提交反馈，并查看处理进度")
            true -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    // The form receives the same state objects this screen reads, including
                    // mineState, so anything it writes there appears in the list below on the next
                    // recomposition.
                    with(FeedbackFormItem(scope, container, context, categoryState, contentState, contactState, sendingState, mineState)) { Content() }
                }
                item { with(FeedbackErrorItem(errorState)) { Content() } }
                item { Text("我的反馈", style = MaterialTheme.typography.titleMedium) }
                // The list is read once while the LazyColumn content is built. Because that read
                // goes through mineState, a new list rebuilds the items.
                val mine = mineState.value
                if (mine.isEmpty()) item {
                    Text("还没有提交过反馈", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                }
                // Items are addressed by index over mine. The key comes from each item's id, so
                // rows keep their identity when the list is replaced, and the cast to FeedbackDto
                // holds because mine is a List<FeedbackDto>.
                items(mine.size, FeedbackItemKeyLambda({ _, f -> (f as FeedbackDto).id }, mine), FeedbackItemTypeLambda(mine)) { i ->
                    FeedbackItemContentLambda(mine)(this, i)
                }
            }
        }
    }
}

/** 一条反馈：分类、处理状态、内容、标签与回复。 */
@Composable
internal fun FeedbackCard(item: FeedbackDto) {
    val dim = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surface).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Maps the raw category to its display name. An unknown value falls back to the raw
            // string, so "bug" shows 问题反馈 but "misc" shows "misc".
            Text(CATEGORIES.firstOrNull { it.first == item.category }?.second ?: item.category,
                style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
            // Several raw statuses share one label, such as doing and in_progress. Any other value
            // is shown as received.
            val status = when (item.status) {
                "new" -> "已收到"
                "planned" -> "已排期"
                "doing", "in_progress" -> "开发中"
                "done" -> "已上线"
                "rejected", "closed" -> "暂不处理"
                else -> item.status
            }
            Text(status, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
        }
        Text(item.content, style = MaterialTheme.typography.bodyMedium)
        // Tags are prefixed with # and separated by spaces, so ["sleep", "ui"] shows "#sleep #ui".
        // No line appears when there are no tags.
        if (item.tags.isNotEmpty()) Text(item.tags.joinToString(" ") { "#$it" }, style = MaterialTheme.typography.labelSmall, color = dim)
        // A blank reply, including one that is only whitespace, shows no reply block.
        if (item.reply.isNotBlank()) {
            Text("回复：${item.reply}", style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)).padding(10.dp))
        }
        // Turns an ISO-style timestamp into minutes precision. For example, "yyyy-MM-ddTHH:mm:ss"
        // becomes "yyyy-MM-dd HH:mm". take(16) keeps shorter strings whole instead of failing.
        Text(item.createdAt.replace('T', ' ').take(16), style = MaterialTheme.typography.labelSmall, color = dim)
    }
}
