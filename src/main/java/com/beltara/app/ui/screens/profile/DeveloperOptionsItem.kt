/*
 * Renders a developer-options card in a lazy list for editing and saving the server address. The
 * text field reads its text from the profile UI state and sends each edit to the view model. The
 * save button then asks the view model to save the address.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DeveloperOptionsItem(
    viewModel: ProfileViewModel,
    uiState: State<ProfileUiState>,
) {
    // Clip comes before background, so the surface colour stays inside the rounded corners.
    // Padding comes last, so it only insets the content.
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface).padding(16.dp),
        verticalArrangement = Arrangement.Top) {
      Text("开发者选项", style = MaterialTheme.typography.titleSmall, color =
          MaterialTheme.colorScheme.primary)
      Spacer(modifier = Modifier.height(10.dp))
      val serverUrlInput = uiState.value.serverUrlInput
      // The field shows typed text only after the view model updates serverUrlInput in the state,
      // because its value comes from there alone.
      OutlinedTextField(value = serverUrlInput, onValueChange = viewModel::updateServerUrlInput,
          modifier = Modifier.fillMaxWidth(),
          label = { Text("服务器地址") },
          placeholder = { Text("http://") },
          singleLine = true)
      Spacer(modifier = Modifier.height(8.dp))
      TextButton(onClick = viewModel::saveServerUrl) {
        Text("保存")
      }
    }
}
