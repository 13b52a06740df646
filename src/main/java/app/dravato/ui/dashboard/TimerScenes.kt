/*
 * Maps event kinds to scene palettes and draws a decorative, partly animated backdrop for the
 * timer. sceneFor picks a TimerSceneSpec for a kind, backgroundBrush turns its gradient stops into
 * a brush, and SceneBackdrop draws ornaments for the spec's motif, positioned against the
 * available width. Star and FloatingDrop run infinite transitions staggered by start delays, and
 * both fall back to fixed values when localReduceMotion is set, so no transition is created then.
 * compositeOver is a standalone helper that blends two ARGB colours held as Longs.
 */
package app.dravato.ui.dashboard

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import app.dravato.domain.model.EventType
import app.dravato.ui.theme.localReduceMotion

import kotlin.math.roundToInt

// Scene palettes and backdrops for the timer's event kinds.

/** A kind's scene palette, or null for kinds that have no scene. */
internal fun sceneFor(type: EventType): TimerSceneSpec? = when (type) {
    // Each branch passes its gradient as explicit stops followed by positional colour values;
    // SLEEP supplies sixteen positional values where the other three kinds supply thirteen.
    EventType.FEEDING -> TimerSceneSpec(
        motif = TimerSceneMotif.BOTTLE,
        gradientStops = listOf(
            0f to 0xFFE7F3FF, 0.77f to 0xFFD5E9FF,
        ),
        0xFF28527A, 0xE628527A, 0x4D5A8CC8, 0x665A8CC8,
        0xFF1F4467, 0x0F000000, 0xFF28527A, 0xE628527A,
        0xFF35608F, 0x0F000000, 0xFF28527A, 0xFFFFFFFF,
        0xFFB3261E,
    )
    EventType.PUMPING -> TimerSceneSpec(
        motif = TimerSceneMotif.MILK,
        gradientStops = listOf(
            0f to 0xFFFFF3E4, 0.77f to 0xFFFFE3EE,
        ),
        0xFF7A4A2B, 0xE67A4A2B, 0x4DE88A2D, 0x66E88A2D,
        0xFF7A4A2B, 0x0F000000, 0xFF7A4A2B, 0xE67A4A2B,
        0xFF8A4608, 0x0F000000, 0xFF7A4A2B, 0xFFFFFFFF,
        0xFFB3261E,
    )
    EventType.TUMMY_TIME -> TimerSceneSpec(
        motif = TimerSceneMotif.SUN,
        gradientStops = listOf(
            0f to 0xFFFDF3E0, 0.77f to 0xFFFFE8C7,
        ),
        0xFF7A5522, 0xE67A5522, 0x40D8963C, 0x66D8963C,
        0xFF6B4A1D, 0x0F000000, 0xFF7A5522, 0xE67A5522,
        0xFF7A4E0E, 0x0F000000, 0xFF7A5522, 0xFFFFFFFF,
        0xFFB3261E,
    )
    EventType.SLEEP -> TimerSceneSpec(
        motif = TimerSceneMotif.NIGHT,
        gradientStops = listOf(
            0f to 0xFF071233, 0.58f to 0xFF0D2A6B, 0.77f to 0xFF173E9E,
        ),
        0xFFFFFFFF, 0xC7FFFFFF, 0x665A78FF, 0x805A78FF,
        0xFFFFFFFF, 0x21FFFFFF, 0xFFFFFFFF, 0xCCFFFFFF,
        0xFF9CC3FF, 0x2E000000, 0xFF3D55C8, 0xFFFFFFFF,
        0xFFFFC9C2, 0x24FFFFFF, 0xEBFFFFFF, 0xFF1A2050,
    )
    else -> null
}

/**
 * Converts each stop's Long to a Color and keeps its fraction, so the gradient runs from the
 * top-left corner toward the bottom-right; past the last stop at 0.77 the final colour is held.
 */
internal fun TimerSceneSpec.backgroundBrush(): Brush =
    Brush.linearGradient(*gradientStops.map { it.first to Color(it.second) }.toTypedArray())

// Alpha-composites an ARGB colour over a background; the result is opaque.
internal fun compositeOver(fg: Long, bg: Long): Long {
    // Extracts one 8-bit channel; for example, shift 16 on 0xFF28527A yields 0x28.
    fun ch(color: Long, shift: Int): Long = (color shr shift) and 0xFF
    val a = ch(fg, 24)
    // Weights the foreground channel by its alpha and the background by the remainder, with
    // integer division truncating; with fg 0x80FFFFFF over bg 0xFF000000, each channel is (255*128
    // + 0*127)/255 = 128.
    fun mix(shift: Int): Long =
        (ch(fg, shift) * a + ch(bg, shift) * (255 - a)) / 255
    // Alpha is forced to 0xFF and the background's own alpha is never read, so the example above
    // yields 0xFF808080.
    return 0xFF000000 or
        (mix(16) shl 16) or
        (mix(8) shl 8) or
        mix(0)
}

// --------------------------------------------------------- the scene field

@Composable
internal fun SceneBackdrop(spec: TimerSceneSpec, modifier: Modifier = Modifier) {
    val reduce = localReduceMotion.current
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Ornament x offsets are fractions of this width, so they spread out proportionally on
        // wider layouts.
        val w = maxWidth
        when (spec.motif) {
            TimerSceneMotif.NIGHT -> {
                // A crescent moon: a disc with an offset disc cleared out of it.
                Canvas(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 8.dp, end = 74.dp)
                        .size(26.dp)
                        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                ) {
                    // The offscreen layer above makes the Clear blend below erase only this
                    // canvas's pixels instead of whatever lies beneath.
                    drawCircle(Color(0xFFFFD98A), radius = size.minDimension / 2f)
                    // Shifting the clearing disc 7dp right and 3dp up leaves only a crescent on
                    // the lower-left edge.
                    drawCircle(
                        color = Color.Transparent,
                        radius = size.minDimension / 2f,
                        center = center + Offset(7.dp.toPx(), -3.dp.toPx()),
                        blendMode = BlendMode.Clear,
                    )
                }
                // The 800 ms staggers fall inside one 2600 ms up-and-back cycle, so the three
                // stars twinkle out of step.
                Star(Modifier.offset(x = w * 0.56f, y = 14.dp), 0, reduce)
                Star(Modifier.offset(x = w * 0.78f, y = 44.dp), 800, reduce)
                Star(Modifier.offset(x = w * 0.32f, y = 34.dp), 1600, reduce)
            }
            TimerSceneMotif.MILK -> {
                // The 1300 ms staggers divide the 3800 ms up-and-back float cycle into evenly
                // spaced phases.
                FloatingDrop(Modifier.offset(x = w * 0.14f, y = 10.dp), 0, reduce)
                FloatingDrop(Modifier.offset(x = w * 0.50f, y = 26.dp), 1300, reduce)
                FloatingDrop(Modifier.offset(x = w * 0.88f, y = 52.dp), 2600, reduce)
            }
            // The 18dp offset pushes the disc right and up, so only part of it falls inside the
            // box's bounds.
            TimerSceneMotif.SUN -> {
                // A soft sun disc pushed past the top-end corner.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 18.dp, y = (-18).dp)
                        .size(88.dp)
                        .background(Color(0x2ED8963C), CircleShape)
                )
            }
            // The bottle motif draws no ornaments here.
            TimerSceneMotif.BOTTLE -> Unit
        }
    }
}

@Composable
private fun Star(modifier: Modifier = Modifier, delayMillis: Int, reduceMotion: Boolean) {
    // With reduced motion the star stays at a fixed mid alpha and no transition is remembered.
    val alpha = if (reduceMotion) {
        0.5f
    } else {
        // Alpha sweeps linearly between 0.15 and 0.9 over 1300 ms and back, starting after
        // delayMillis.
        val twinkle by rememberInfiniteTransition("star-twinkle").animateFloat(
            initialValue = 0.15f,
            targetValue = 0.9f,
            animationSpec = infiniteRepeatable(
                animation = tween(1300, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
                initialStartOffset = StartOffset(delayMillis),
            ),
            label = "twinkle",
        )
        twinkle
    }
    // Each star is a 2dp dot whose tint is kept while only its alpha varies.
    Box(modifier.size(2.dp).background(Color(0xFFCFE0FF).copy(alpha = alpha), CircleShape))
}

@Composable
private fun FloatingDrop(modifier: Modifier = Modifier, delayMillis: Int, reduceMotion: Boolean) {
    // Under reduced motion the drop rests at its base offset.
    val dy = if (reduceMotion) {
        0f
    } else {
        // The value is a vertical displacement in dp, swinging from -10 up to +10 and back over
        // 1900 ms each way.
        val float by rememberInfiniteTransition("drop-float").animateFloat(
            initialValue = -10f,
            targetValue = 10f,
            animationSpec = infiniteRepeatable(
                animation = tween(1900, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse,
                initialStartOffset = StartOffset(delayMillis),
            ),
            label = "float",
        )
        float
    }
    val density = LocalDensity.current
    // The lambda offset needs pixels, so dy is multiplied by density and rounded; for example,
    // 10dp at density 2.75 gives 27.5, which rounds to 28 px. A 50 percent corner radius turns the
    // 9 by 13 dp box into a rounded drop shape.
    Box(
        modifier = modifier
            .offset { IntOffset(0, (dy * density.density).roundToInt()) }
            .size(width = 9.dp, height = 13.dp)
            .clip(RoundedCornerShape(50))
            .background(Color(0x4DE88A2D)),
    )
}
