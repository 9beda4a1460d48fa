/*
 * Turns accelerometer readings into a shake callback. Each reading becomes a g magnitude. A peak
 * counts once, as the magnitude rises above the threshold, and swingActive must drop back before
 * the next one counts. onShake fires on the second peak within the window unless the cooldown is
 * running. stop clears only swingActive, so firstSwingAt and lastShakeAt carry over a stop and
 * start.
 */
package com.beltara.app.player

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * 摇一摇暂停/继续：监听加速度传感器，检测到一次明显的摇动就触发回调。
 *
 * 为了避免误触/连续触发：
 *  - 先要求加速度超过阈值又回落（算一次完整的“晃动”），再触发；
 *  - 连着晃才算（SHAKE_WINDOW 内至少连续两次超阈值峰值），防止单次走路颠簸误触；
 *  - 触发后有冷却时间（SHAKE_COOLDOWN_MS），防止抖动被连发。
 */
class ShakeDetector(
    context: Context,
    private val onShake: () -> Unit,
) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private var lastShakeAt = 0L
    private var firstSwingAt = 0L
    private var swingActive = false

    fun start() {
        val sensor = accelerometer ?: return
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        sensorManager.unregisterListener(this)
        swingActive = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        val x = event.values[0]
        val y = event.values[1]
        val z = event.values[2]
        // At rest a reading of (0, 0, 9.81) gives 1.0 g. A vector length of 13.3 m/s² gives about
        // 1.36 g, just over the threshold.
        val gForce = sqrt((x * x + y * y + z * z).toDouble()) / 9.81
        val now = System.currentTimeMillis()

        if (gForce >= SHAKE_THRESHOLD_G) {
            // 进入一次“晃动峰值”
            if (!swingActive) {
                swingActive = true
                // swingActive is already set, so a peak during cooldown is used up without
                // touching firstSwingAt.
                if (now - lastShakeAt < SHAKE_COOLDOWN_MS) return     // 冷却中，忽略
                // Example: peaks at T and T+500 ms fire. A second peak at T+800 instead restarts
                // the window from T+800.
                if (firstSwingAt == 0L || now - firstSwingAt > SHAKE_WINDOW_MS) {
                    // 第一次晃：记录起点，等待第二次
                    firstSwingAt = now
                } else {
                    // 窗口内第二次晃 → 触发
                    firstSwingAt = 0L
                    lastShakeAt = now
                    onShake()
                }
            }
        } else {
            // Any reading below the threshold re-arms peak detection.
            swingActive = false
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private companion object {
        const val SHAKE_THRESHOLD_G = 1.35f      // 略高于 1g 才算用力晃
        const val SHAKE_WINDOW_MS = 700L         // 两次晃之间的最大间隔
        const val SHAKE_COOLDOWN_MS = 1800L      // 触发后冷却
    }
}
