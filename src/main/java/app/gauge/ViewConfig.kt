package app.gauge

/** What GaugeRenderer needs to draw and turn the ferris wheel. */
data class ViewConfig(val cabinsCount: Int = 8)
