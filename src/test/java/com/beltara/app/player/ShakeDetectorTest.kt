package com.beltara.app.player

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * PlaybackService looks the accelerometer up when it is created, before a test can add one to Robolectric's
 * SensorManager, so the detector's rule is driven here on its own.
 */
@RunWith(RobolectricTestRunner::class)
class ShakeDetectorTest {
    @Test fun twoSwingsWithinTheWindowShakeOnceThenItCoolsDown() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        var shakes = 0
        ShakeDetector(app) { shakes++ }.start()
        fun swing(vararg z: Float) = z.forEach {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(floatArrayOf(0f, 0f, it)).build())
        }
        swing(20f, 9.8f)
        assertEquals(0, shakes)
        swing(20f, 9.8f)
        assertEquals(1, shakes)
        swing(20f, 9.8f, 20f, 9.8f)
        assertEquals(1, shakes)
    }
}
