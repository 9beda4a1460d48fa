/*
 * Shows the profile editor: a read-only avatar plus editable nickname and bio, with the stored
 * settings values as defaults. The stored values arrive as flows from the app container's
 * settings, and one server fetch on entry can replace them in any field the user has not yet
 * touched. Each field keeps a nullable override, where null means "show the stored value". Both
 * save controls share one saving flag and the same trimmed update call, and the screen closes only
 * after that call succeeds.
 */
package com.beltara.app.ui.screens.profile

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltara.app.BeltaraApp
import com.beltara.app.ui.components.Avatar
import kotlinx.coroutines.launch

/**
 * 编辑资料：头像 / 昵称 / 简介。
 * - 头像随微信登录自动同步，本页仅展示，不支持本地替换。
 * - 昵称 / 简介保存到服务端，保存成功后返回上一页。
 */
@Composable
fun EditProfileScreen(onClose: () -> Unit) {
    // The context is used both to reach the application container and to show the toasts after
    // saving.
    val ctx = LocalContext.current
    // This cast requires the application class to be BeltaraApp; any other Application throws
    // ClassCastException.
    val container = (ctx.applicationContext as BeltaraApp).container
    val scope = rememberCoroutineScope()
    // The initial values are shown until each settings flow first emits. For example, userId is 0L
    // and the text fields are empty on the very first frame.
    val nickname by container.settings.nickname.collectAsStateWithLifecycle(initialValue = "")
    val bio by container.settings.bio.collectAsStateWithLifecycle(initialValue = "")
    val avatar by container.settings.avatar.collectAsStateWithLifecycle(initialValue = "")
    val userId by container.settings.userId.collectAsStateWithLifecycle(initialValue = 0L)

    // Null means the field is untouched and falls back to the stored value. Any non-null string,
    // even an empty one, wins; clearing the nickname gives "" rather than null, so the field stays
    // empty instead of refilling.
    var nicknameInput by remember { mutableStateOf<String?>(null) }
    var bioInput by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    // 首次进入拉一次 myProfile()，用服务端的值填充尚未编辑过的输入框。
    LaunchedEffect(Unit) {
        // The server values are written only into inputs that are still null, so text typed before
        // the response arrives is kept. LaunchedEffect(Unit) runs this once each time the screen
        // enters composition.
        container.libraryRepo.myProfile().onSuccess { dto ->
            if (nicknameInput == null) nicknameInput = dto.nickname
            if (bioInput == null) bioInput = dto.bio
        }
        // 刷新失败不阻塞编辑，保留本地值
    }

    // The stored nickname can be null, so orEmpty() keeps name non-null. For example,
    // nicknameInput = null and a stored "Lin" gives "Lin"; nicknameInput = "" gives "".
    val name = nicknameInput ?: nickname.orEmpty()
    val bioText = bioInput ?: bio

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Closing here drops any unsaved inputs, because they live only in this composition's
            // remembered state.
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text(
                "编辑资料",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // While a save runs, the header shows a spinner in place of its save button. The
            // spacer gives the spinner the same right-hand gap.
            if (saving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(14.dp))
            } else {
                // The handler checks saving again because a second tap can arrive before
                // recomposition swaps in the spinner. The trimmed nickname is what gets sent,
                // while the field itself keeps its untrimmed text.
                TextButton(
                    onClick = {
                        val n = name.trim()
                        if (n.isBlank() || saving) return@TextButton
                        saving = true
                        scope.launch {
                            // Both values are trimmed only in the request. For example, " Lin " is
                            // sent as "Lin", while the field and its counter still show five
                            // characters.
                            val result = container.libraryRepo.updateProfile(nickname = n, bio = bioText.trim())
                            result.onSuccess {
                                Toast.makeText(ctx, "资料已更新", Toast.LENGTH_SHORT).show()
                                // The screen closes only on success. On failure it stays open with
                                // the inputs intact, so the user can retry.
                                onClose()
                            }.onFailure { e ->
                                Toast.makeText(ctx, e.message ?: "保存失败", Toast.LENGTH_SHORT).show()
                            }
                            // saving is reset after either outcome, which re-enables both save
                            // controls.
                            saving = false
                        }
                    },
                    enabled = name.isNotBlank(),
                ) { Text("保存") }
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The fallback follows the live nickname input, so the avatar placeholder
                    // changes as the user types. The key is the user id from settings.
                    Avatar(
                        url = avatar,
                        fallback = name,
                        key = userId,
                        modifier = Modifier.size(84.dp),
                    )
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "头像随微信登录自动同步",
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // An edit that would exceed 30 characters is rejected whole, not truncated. Pasting 35
            // characters into an empty field leaves it empty. The length counts UTF-16 units, so
            // some emoji count as 2.
            OutlinedTextField(
                value = name,
                onValueChange = { if (it.length <= 30) nicknameInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("昵称") },
                supportingText = { Text("${name.length}/30") },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            // The bio uses the same reject-whole rule with a 200-character limit. Its counter is
            // right-aligned under the field.
            OutlinedTextField(
                value = bioText,
                onValueChange = { if (it.length <= 200) bioInput = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp),
                label = { Text("简介") },
                placeholder = { Text("介绍一下你自己") },
                minLines = 4,
                supportingText = {
                    Text(
                        "${bioText.length}/200",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.End,
                    )
                },
                shape = RoundedCornerShape(16.dp),
            )

            Spacer(Modifier.height(8.dp))
            // This button repeats the header's save logic. It is also disabled while saving, so
            // the guard inside only catches taps that land before recomposition.
            Button(
                onClick = {
                    val n = name.trim()
                    if (n.isBlank() || saving) return@Button
                    saving = true
                    scope.launch {
                        val result = container.libraryRepo.updateProfile(nickname = n, bio = bioText.trim())
                        result.onSuccess {
                            Toast.makeText(ctx, "资料已更新", Toast.LENGTH_SHORT).show()
                            onClose()
                        }.onFailure { e ->
                            Toast.makeText(ctx, e.message ?: "保存失败", Toast.LENGTH_SHORT).show()
                        }
                        saving = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = name.isNotBlank() && !saving,
                shape = RoundedCornerShape(999.dp),
            ) {
                // The label follows the shared saving flag, so it reads the in-progress text while
                // either control's save is running.
                Text(if (saving) "保存中…" else "保存资料")
            }
            // The bottom padding keeps this note clear of the screen edge when the column is
            // scrolled to its end.
            Text(
                "简介会展示在你的公开主页，别人点你的头像就能看到；好好写一句，让大家认识你吧。",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
