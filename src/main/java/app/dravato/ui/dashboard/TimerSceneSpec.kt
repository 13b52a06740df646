package app.dravato.ui.dashboard

/**
 * The visual scene for the timer screen: a motif plus the colours it is drawn with.
 */
data class TimerSceneSpec(
    val motif: TimerSceneMotif,
    /** Backdrop gradient as offset→colour stops. */
    val gradientStops: List<Pair<Float, Long>>,
    val content: Long,
    val contentDim: Long,
    val iconChip: Long,
    val saveBg: Long,
    val saveIcon: Long,
    val fieldBg: Long,
    val fieldText: Long,
    val fieldHint: Long,
    val accent: Long,
    val bandBg: Long,
    val saveStrongBg: Long,
    val saveStrongText: Long,
    val destructive: Long,
    val chipBg: Long = 0x24FFFFFF,
    val chipSelectedBg: Long = 0xEBFFFFFF,
    val chipSelectedText: Long = 0xFF1A2050,
)
