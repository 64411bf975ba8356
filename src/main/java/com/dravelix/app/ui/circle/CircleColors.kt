package com.dravelix.app.ui.circle

import android.graphics.Color

/**
 * Генерирует детерминированный цвет для каждого участника чата Круга
 * на основе хэша его ID. Один пользователь всегда получает один и тот же цвет.
 */
object CircleColors {
  // Базовые насыщенные оттенки (по кругу HSV каждые 45°)
  private val BASE_HUES = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f)

  // Насыщенность и яркость для насыщенных, тёмных тонов (не пастельных)
  private const val BASE_SATURATION = 0.80f
  private const val BASE_VALUE = 0.42f

  fun colorForSender(senderId: String): Int {
    // Clearing the sign bit keeps the hash non-negative, so the modulo indices below never go
    // negative.
    val hash = senderId.hashCode() and 0x7FFFFFFF

    val hue = BASE_HUES[hash % BASE_HUES.size]

    // Вариация яркости от 0.42 до 0.60 для разнообразия внутри одного оттенка
    val valueOffset = ((hash / BASE_HUES.size) % 4).toFloat() * 0.09f
    // Offsets 0, 0.09, 0.18, 0.27 give 0.42 to 0.69. The cap makes buckets 2 and 3 both 0.60.
    val value = (BASE_VALUE + valueOffset).coerceAtMost(0.60f)

    // Насыщенность лёгко варьируется для различения близких оттенков
    val satVar = ((hash / BASE_HUES.size) % 4).toFloat() * 0.06f
    // Same bucket as brightness: 0.80, 0.74, 0.68, 0.62, so the floor is never hit.
    val saturation = (BASE_SATURATION - satVar).coerceAtLeast(0.60f)

    return Color.HSVToColor(floatArrayOf(hue, saturation, value))
  }

  /**
   * Возвращает контрастный цвет текста (белый или чёрный)
   * для читабельности на фоне [backgroundColor].
   */
  fun contrastTextColor(backgroundColor: Int): Int {
    val r = Color.red(backgroundColor)
    val g = Color.green(backgroundColor)
    val b = Color.blue(backgroundColor)
    val luminance = (r * 299 + g * 587 + b * 114) / 1000.0
    // E.g. pure red: 255*299/1000 = 76.5, below 140, so white text.
    return if (luminance >= 140.0) Color.BLACK else Color.WHITE
  }
}
