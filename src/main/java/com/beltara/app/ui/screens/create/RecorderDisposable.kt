/*
 * Supplies the handle that a DisposableEffect returns, so the recorder's cleanup runs when the
 * effect is disposed.
 */
package com.beltara.app.ui.screens.create

import androidx.compose.runtime.DisposableEffectResult

import com.beltara.app.util.VoiceRecorder

/** 离开组合时取消录音器 */
@Suppress("FunctionName")
internal fun RecorderDisposable(recorder: VoiceRecorder) =
    object : DisposableEffectResult {
        override fun dispose() {
            recorder.cancel()
        }
    }
