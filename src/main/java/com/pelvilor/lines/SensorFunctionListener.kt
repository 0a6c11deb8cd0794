package com.pelvilor.lines

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

/** A [SensorEventListener] that forwards readings to a plain function. */
class SensorFunctionListener internal constructor(private val block: (FloatArray) -> Unit) : SensorEventListener {
  /**
   * Hands over the event's own values array, not a copy.
   */
  override fun onSensorChanged(event: SensorEvent) = block(event.values)
  /**
   * Accuracy changes are dropped, so only readings reach the block.
   */
  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
