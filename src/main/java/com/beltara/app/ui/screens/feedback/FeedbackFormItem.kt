/*
 * Builds the feedback submission card, with a category chip row, a content field capped at 2000
 * characters, an optional contact field capped at 100, and a submit button. Every form value lives
 * in a MutableState passed in by the caller, so this card and other list items read and reset the
 * same state. Submitting trims the content, sets the sending flag, and calls submitFeedback in the
 * given coroutine scope. On success it clears both fields and reloads the user's feedback into
 * mineState, and on failure it shows a toast. The sending flag is cleared after either outcome.
 */
package com.beltara.app.ui.screens.feedback

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.FeedbackDto
import com.beltara.app.data.remote.FeedbackSubmitRequest
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 提交区域 — LazyItemScope receiver,
 * `item { with(FeedbackFormItem(scope, container, context, categoryState, contentState, contactState, sendingState, mineState)) { Content() } }`
 */
internal class FeedbackFormItem(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val context: Context,
    private val categoryState: MutableState<String>,
    private val contentState: MutableState<String>,
    private val contactState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
    private val mineState: MutableState<List<FeedbackDto>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surface).padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("告诉我们你的想法", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "反馈会定期整理成需求排期开发，处理进度和回复都在下方「我的反馈」里更新",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
                style = MaterialTheme.typography.labelSmall,
            )

            Spacer(Modifier.height(14.dp))

            // 分类选择
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each entry destructures into a value and a label. A chip is highlighted when its
                // value equals categoryState, and tapping it stores that value, which is later
                // sent as the category.
                for ((value, label) in CATEGORIES) {
                    val selected = categoryState.value == value
                    Text(
                        label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.07f))
                            .clickable { categoryState.value = value }
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                        color = if (selected) Color.White else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // 内容输入
            OutlinedTextField(
                value = contentState.value,
                onValueChange = { if (it.length <= 2000) contentState.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("描述你的建议、遇到的问题、或想要的新功能…", style = MaterialTheme.typography.bodySmall) },
                supportingText = { Text("${contentState.value.length} / 2000", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f)) },
                minLines = 5,
            )

            Spacer(Modifier.height(8.dp))

            // 联系方式 (可选)
            OutlinedTextField(
                value = contactState.value,
                onValueChange = { if (it.length <= 100) contactState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("联系方式 (可选)", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f)) },
                placeholder = { Text("邮箱或其他方式, 方便回复", style = MaterialTheme.typography.bodySmall) },
                singleLine = true,
            )

            Spacer(Modifier.height(12.dp))

            Button(
                onClick = {
                    val text = contentState.value.trim()
                    if (text.length < 5 || sendingState.value) return@Button
                    sendingState.value = true
                    scope.launch {
                        // Any exception from the network call is routed to onFailure instead of
                        // escaping the coroutine.
                        runCatching {
                            container.api.submitFeedback(
                                FeedbackSubmitRequest(
                                    category = categoryState.value,
                                    content = text,
                                    contact = contactState.value.trim(),
                                ),
                            )
                        }.onSuccess {
                            Toast.makeText(context, "感谢你的反馈", Toast.LENGTH_SHORT).show()
                            // Only the text fields are cleared. The selected category is kept for
                            // the next submission.
                            contentState.value = ""
                            contactState.value = ""
                            // The reload has its own runCatching, so a failed refresh is silently
                            // ignored, mineState keeps its old list, and the successful submit is
                            // not reported as a failure.
                            runCatching { mineState.value = container.api.myFeedback().items }
                        }.onFailure {
                            Toast.makeText(context, "提交失败: ${it.message}", Toast.LENGTH_SHORT).show()
                        }
                        // This runs after either branch, so the button is re-enabled whether the
                        // request succeeded or failed.
                        sendingState.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = contentState.value.trim().length >= 5 && !sendingState.value,
            ) {
                // While sending, the label is replaced by a small white spinner.
                if (sendingState.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                else Text("提交反馈", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
