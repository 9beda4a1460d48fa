package com.beltara.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.beltara.app.ui.AppRoot
import com.beltara.app.ui.theme.BeltaraTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) ShortcutRouter.handle(intent?.action)
        setContent { BeltaraTheme { AppRoot() } }
    }
}
