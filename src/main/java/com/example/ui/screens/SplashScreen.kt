/*
 * Draws a splash screen whose vector logo plays an intro and then, when the caller sets isFading,
 * flies toward a given rectangle while the background and text fade out. The intro has a bouncing,
 * squashing icon drop, facets that pop in, a rotating chevron, letters that bounce up, and a light
 * sweep. Every intro track is an Animatable started once from a single LaunchedEffect, with
 * staggered delays, and the Canvas reads their current values on each frame. The outro uses two
 * animateFloatAsState values keyed on isFading, combined with the logo's measured root bounds, to
 * give one scale and translation applied through a single graphicsLayer.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import com.example.R
import com.example.ui.theme.StavoThemeMode
import com.example.ui.theme.StavoDarkBg
import com.example.ui.theme.StavoDarkMuted
import com.example.ui.theme.StavoDarkSurface2
import com.example.ui.theme.StavoLightBg
import com.example.ui.theme.StavoLightMuted
import com.example.ui.theme.StavoLightSurface3
import com.example.ui.theme.StavoPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The caller controls timing: isFading false plays the intro and true starts the outro.
 * targetLogoBounds must be in root coordinates to be comparable with boundsInRoot, and a tap
 * anywhere on the screen calls onSkip.
 */
@Composable
fun SplashScreen(
    isFading: Boolean,
    themeMode: StavoThemeMode,
    targetLogoBounds: Rect? = null,
    onSkip: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Accent and base are fixed across themes, so only the background, the first three letters,
    // the muted text and the progress track change with themeMode.
    val isDark = themeMode == StavoThemeMode.DARK
    val bgColor       = if (isDark) StavoDarkBg       else StavoLightBg
    val primaryLetters= if (isDark) Color.White        else Color(0xFF1E1E1E)
    val accent        = Color(0xFF1E5BF6)
    val base          = Color(0xFF0E43DB)
    val muted         = if (isDark) StavoDarkMuted     else StavoLightMuted
    val trackBg       = if (isDark) StavoDarkSurface2  else StavoLightSurface3

    // ── Drop physics ─────────────────────────────────────────────────────────────
    val iconDropY   = remember { Animatable(-480f) }
    val iconAlpha   = remember { Animatable(0f) }
    // Squash starts narrow and tall (0.86 × 1.16), so the icon looks stretched while it falls from
    // -480, before its first landing.
    val iconSquashX = remember { Animatable(0.86f) }
    val iconSquashY = remember { Animatable(1.16f) }

    // ── Reveal timings ───────────────────────────────────────────────────────────
    val facetScale = remember { List(5) { Animatable(0f) } }
    // There is one scale and one alpha per facet, indexed in the same order as the facets list
    // drawn below, so all three lists must keep five entries.
    val facetAlpha = remember { List(5) { Animatable(0f) } }
    // Chevron: bounce-in + rotate from -24°
    val playScale  = remember { Animatable(0f) }
    val playAlpha  = remember { Animatable(0f) }
    val playRotate = remember { Animatable(-24f) }
    // Letters start 54 design units below rest and invisible, indexed in the same order as the
    // letters list.
    val letterY    = remember { List(5) { Animatable(54f) } }
    val letterAlpha= remember { List(5) { Animatable(0f) } }
    // The shine position is a fraction of the 1450-unit width, and its starting value of -0.25
    // lies outside the drawn range.
    val shine      = remember { Animatable(-0.25f) }
    val chromeAlpha= remember { Animatable(0f) }
    // boot is the progress bar's fill fraction, from 0 to 1.
    val boot       = remember { Animatable(0f) }

    // ── Splash → main transition ─────────────────────────────────────────────────
    // flipProgress: 0 = splash fully visible, 1 = splash fully gone
    val bgAlpha by animateFloatAsState(
        targetValue = if (isFading) 0f else 1f,
        animationSpec = tween(620, easing = FastOutSlowInEasing),
        label = "splash_bg_alpha",
    )
    // The logo outro (850 ms) outlasts the background fade (620 ms), so the logo keeps moving for
    // about 230 ms after the background is gone.
    val flipProgress by animateFloatAsState(
        targetValue = if (isFading) 1f else 0f,
        animationSpec = tween(850, easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)),
        label = "splash_flip_progress",
    )

    // Track the logo's layout bounds so the outro can compute a scale and offset
    // toward targetLogoBounds.
    var logoBoundsRoot by remember { mutableStateOf<Rect?>(null) }

    // ── Intro animation sequence ──────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Keyed on Unit, the sequence runs once while the screen stays in composition. Each track
        // is a child coroutine, so all run concurrently and every delay counts from the effect's
        // start: facets 430–630 ms, chevron 840 ms, letters 930–1150 ms, progress 1120 ms, shine
        // 1250 ms, chrome 1400 ms.
        launch { iconAlpha.animateTo(1f, tween(180, easing = FastOutSlowInEasing)) }
        launch {
            // The icon falls to rest, then rebounds to -235, -70 and -24 before settling, so each
            // bounce is lower than the one before.
            iconDropY.animateTo(0f, DropPhysics.Bound0)
            iconDropY.animateTo(-235f, DropPhysics.Bound1)
            iconDropY.animateTo(0f, DropPhysics.Bound2)
            iconDropY.animateTo(-70f, DropPhysics.Bound3)
            iconDropY.animateTo(0f, DropPhysics.Bound4)
            iconDropY.animateTo(-24f, DropPhysics.Bound5)
            iconDropY.animateTo(0f, DropPhysics.Settle)
        }
        launch {
            // Each squash step uses the same spec as the matching drop step. X widens at each
            // landing (1.18, 1.16, 1.14) and narrows at each rebound peak (0.72, 0.84, 0.96),
            // moving toward 1.
            iconSquashX.animateTo(1.18f, DropPhysics.Bound0)
            iconSquashX.animateTo(0.72f, DropPhysics.Bound1)
            iconSquashX.animateTo(1.16f, DropPhysics.Bound2)
            iconSquashX.animateTo(0.84f, DropPhysics.Bound3)
            iconSquashX.animateTo(1.14f, DropPhysics.Bound4)
            iconSquashX.animateTo(0.96f, DropPhysics.Bound5)
            iconSquashX.animateTo(1f, DropPhysics.Settle)
        }
        launch {
            // Y mirrors X: it flattens at landings (0.72, 0.78, 0.90) and stretches at peaks
            // (1.38, 1.20, 1.07), so the icon roughly keeps its area while it deforms.
            iconSquashY.animateTo(0.72f, DropPhysics.Bound0)
            iconSquashY.animateTo(1.38f, DropPhysics.Bound1)
            iconSquashY.animateTo(0.78f, DropPhysics.Bound2)
            iconSquashY.animateTo(1.20f, DropPhysics.Bound3)
            iconSquashY.animateTo(0.90f, DropPhysics.Bound4)
            iconSquashY.animateTo(1.07f, DropPhysics.Bound5)
            iconSquashY.animateTo(1f, DropPhysics.Settle)
        }

        launch {
            // Facets start 50 ms apart. Alpha reaches 1 after 360 ms, while scale keeps growing
            // until 480 ms.
            val facetDelays = listOf(430, 480, 530, 580, 630)
            facetDelays.forEachIndexed { index, delayMs ->
                launch {
                    delay(delayMs.toLong())
                    launch { facetScale[index].animateTo(1f, tween(480, easing = LinearOutSlowInEasing)) }
                    launch { facetAlpha[index].animateTo(1f, tween(360)) }
                }
            }
        }

        // Chevron bounce-in from -24° with slight overshoot
        launch {
            // Both the rotation and scale tweens use a curve with a 1.56 control point that
            // overshoots, and a second tween then settles each value. Rotation passes 3° on its
            // way from -24° to 0°, and scale peaks at 1.18 before returning to 1.
            delay(840)
            launch { playAlpha.animateTo(1f, tween(300)) }
            launch {
                playRotate.animateTo(3f,  tween(280, easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)))
                playRotate.animateTo(0f,  tween(200, easing = FastOutSlowInEasing))
            }
            launch {
                playScale.animateTo(1.18f, tween(220, easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)))
                playScale.animateTo(1f,   tween(200, easing = FastOutSlowInEasing))
            }
        }

        launch {
            // Letters start 55 ms apart, and each letter's alpha and bounce run side by side.
            val letterDelays  = listOf(930, 985, 1040, 1095, 1150)
            val letterRises   = listOf(18f, -12f, 0f, -10f, 16f)
            letterDelays.forEachIndexed { index, delayMs ->
                launch {
                    delay(delayMs.toLong())
                    launch { letterAlpha[index].animateTo(1f, tween(400)) }
                    launch {
                        // Each target is (index+1)*4 plus the number of remaining steps times that
                        // step's rise, so the swings shrink step by step. For S (index 0), the
                        // targets are 76, -32, 4, -6 and 4, and Settle then brings it to 0.
                        letterRises.forEachIndexed { step, amount ->
                            letterY[index].animateTo(
                                targetValue = (index + 1) * 4f + (letterRises.size - step - 1) * amount,
                                animationSpec = DropPhysics.Word,
                            )
                        }
                        letterY[index].animateTo(0f, DropPhysics.Settle)
                    }
                }
            }
        }

        launch {
            // The inner launch lets the chrome delay run alongside the boot delay. The bar fills
            // from 1120 ms to 1840 ms, and the subtitle and version text fade in from 1400 ms.
            launch { delay(1400); chromeAlpha.animateTo(1f, tween(400)) }
            delay(1120); boot.animateTo(1f, tween(720, easing = FastOutSlowInEasing))
        }
        launch {
            // The sweep moves from -0.25 to 1.2 of the width over 560 ms, ending at about 1810 ms.
            delay(1250)
            shine.snapTo(-0.25f)
            shine.animateTo(1.2f, tween(560, easing = FastOutSlowInEasing))
        }
    }

    // This dedicated source, used with indication = null, makes the whole screen tappable without
    // showing a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The paths are kept in lists so their index matches facetScale/facetAlpha and
    // letterY/letterAlpha.
    val facets  = remember { listOf(StavoLogoPaths.facet0, StavoLogoPaths.facet1, StavoLogoPaths.facet2, StavoLogoPaths.facet3, StavoLogoPaths.facet4) }
    val letters = remember { listOf(StavoLogoPaths.letterS, StavoLogoPaths.letterT, StavoLogoPaths.letterA, StavoLogoPaths.letterV, StavoLogoPaths.letterO) }

    // ── Resolve final scale+delta toward targetLogoBounds ────────────────────────
    // Fly toward targetLogoBounds when both bounds are known; otherwise shrink
    // and fade in place.
    val target = targetLogoBounds
    val source = logoBoundsRoot
    // Positive widths guard the division by source.width and rule out a zero target scale. Without
    // a match, the logo shrinks to 0.85 and fades out instead.
    val hasMatch = source != null && target != null && source.width > 0f && target.width > 0f
    val finalScale = when {
        !isFading -> 1f
        // Example: with a source 250 px wide, a target 100 px wide and flipProgress 0.5, the scale
        // is lerp(1, 0.4, 0.5) = 0.7.
        hasMatch -> lerp(1f, target.width / source.width, flipProgress)
        else -> lerp(1f, 0.85f, flipProgress)
    }
    // Translation is the centre-to-centre distance scaled by progress. With a centred transform
    // origin, at progress 1 the logo's centre lands on the target's centre at the target's width.
    val translateXpx = if (isFading && hasMatch)
        (target.center.x - source.center.x) * flipProgress
    else 0f
    val translateYpx = if (isFading && hasMatch)
        (target.center.y - source.center.y) * flipProgress
    else 0f
    // The logo fades only in the fallback case; when flying to a matched target it stays fully
    // opaque.
    val logoOpacity = if (isFading && !hasMatch) 1f - flipProgress else 1f

    Box(
        modifier = modifier
            .fillMaxSize()
            .clickable(interactionSource = interactionSource, indication = null, onClick = onSkip)
            .testTag("splashScreen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Opaque background, fades out
        Box(
            Modifier
                .fillMaxSize()
                .alpha(bgAlpha)
                .background(bgColor)
        )

        // The logo box is 2.9:1, the ratio of the 1450×500 design space. Its root bounds are
        // recorded only while not fading, so the outro measures from the resting layout position.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // ── Logo lockup ───────────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .widthIn(max = 290.dp)
                    .fillMaxWidth(0.76f)
                    .aspectRatio(2.9f)
                    .onGloballyPositioned { if (!isFading) logoBoundsRoot = it.boundsInRoot() },
                contentAlignment = Alignment.Center,
            ) {
                // Apply scale+translate+fade to the whole logo as a single flying element
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Scaling around the centre matches the centre-based translation, so
                            // the two combine without extra offset.
                            transformOrigin = TransformOrigin.Center
                            scaleX = finalScale
                            scaleY = finalScale
                            translationX = translateXpx
                            translationY = translateYpx
                            alpha = logoOpacity
                        },
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // tx and ty map the 1450×500 design space to canvas pixels and are equal
                        // because of the 2.9 aspect ratio. For example, a 290 dp box gives
                        // 290/1450 = 0.2 dp per unit on both axes.
                        val tx    = size.width  / 1450f
                        val ty    = size.height / 500f
                        val iconScale = 0.424f
                        withTransform({ scale(tx, ty, Offset.Zero) }) {
                            withTransform({
                                // Drop physics: vertical offset + squash/stretch around icon centre (500,500)
                                translate(0f, iconDropY.value)
                                // The drop offset comes before the icon's placement, so it is in
                                // design units. The icon art is then placed at (64, 38), scaled by
                                // 0.424, and squashed around (500, 500) in icon coordinates.
                                translate(64f, 38f)
                                scale(iconScale, iconScale, Offset.Zero)
                                scale(iconSquashX.value, iconSquashY.value, Offset(500f, 500f))
                            }) {
                                // The base is drawn first so the facets and chevron sit on top,
                                // and all three share the drop and squash transform.
                                drawPath(StavoLogoPaths.iconBase, base, iconAlpha.value)
                                facets.forEachIndexed { index, path ->
                                    val s = facetScale[index].value
                                    val a = facetAlpha[index].value
                                    // Facets that have not started are skipped, and each one grows
                                    // from the same (500, 500) pivot.
                                    if (a <= 0f || s <= 0f) return@forEachIndexed
                                    withTransform({ scale(s, s, Offset(500f, 500f)) }) {
                                        drawPath(path, accent, a)
                                    }
                                }
                                // Play chevron with rotation + scale bounce
                                val pa = playAlpha.value
                                val ps = playScale.value
                                // The chevron rotates and scales around (485, 483) in icon
                                // coordinates, and it is skipped until both its alpha and scale
                                // are above zero.
                                if (pa > 0f && ps > 0f) {
                                    withTransform({
                                        rotate(playRotate.value, Offset(485f, 483f))
                                        scale(ps, ps, Offset(485f, 483f))
                                    }) {
                                        drawPath(StavoLogoPaths.play, Color.White, pa)
                                    }
                                }
                            }
                            // Letters are drawn outside the icon transform, directly in design
                            // units, so they neither drop nor squash with the icon.
                            letters.forEachIndexed { index, path ->
                                val alpha = letterAlpha[index].value
                                if (alpha <= 0f) return@forEachIndexed
                                // The first three letters take the theme colour and the last two
                                // take the fixed accent.
                                val color = if (index < 3) primaryLetters else accent
                                withTransform({ translate(0f, letterY[index].value) }) {
                                    drawPath(path, color, alpha)
                                }
                            }
                            val p = shine.value
                            // The band is drawn only inside -0.2..1.2. At its final value of 1.2,
                            // its left edge is at 1740 and its slanted bottom at 1610, both past
                            // 1450, so nothing shows once it rests.
                            if (p in -0.2f..1.2f) {
                                // The band is 110 units wide and leans 130 units to the left from
                                // top to bottom.
                                val left = p * 1450f; val width = 110f; val slant = 130f
                                val shinePath = Path().apply {
                                    moveTo(left, 0f); lineTo(left + width, 0f)
                                    lineTo(left + width - slant, 500f); lineTo(left - slant, 500f); close()
                                }
                                val shineColor = Color.White.copy(alpha = 0.24f)
                                // The icon clip must be set in icon coordinates, and the innermost
                                // transform undoes the outer one: 64/0.424 = 150.9434, 38/0.424 =
                                // 89.62264 and 1/0.424 = 2.3584907. As a result, the band is drawn
                                // in design units but clipped to the icon at rest, without the
                                // drop or squash.
                                withTransform({ translate(64f, 38f); scale(iconScale, iconScale, Offset.Zero) }) {
                                    withTransform({ clipPath(StavoLogoPaths.iconBase) }) {
                                        withTransform({ translate(-150.9434f, -89.62264f); scale(2.3584907f, 2.3584907f, Offset.Zero) }) {
                                            drawPath(shinePath, shineColor)
                                        }
                                    }
                                }
                                // Letter clips use the paths without letterY, so the sweep follows
                                // each letter's resting position.
                                letters.forEach { path ->
                                    withTransform({ clipPath(path) }) { drawPath(shinePath, shineColor) }
                                }
                            }
                        }
                    }
                }
            }

            // The chrome below uses chromeAlpha × bgAlpha, so it fades in during the intro and
            // fades out with the background.
            Spacer(Modifier.height(22.dp))

            // ── Chrome ────────────────────────────────────────────────────────────
            Column(
                modifier = Modifier.alpha(chromeAlpha.value * bgAlpha),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text          = stringResource(R.string.splash_subtitle),
                    style         = MaterialTheme.typography.labelMedium.copy(
                        color        = muted,
                        fontSize     = 11.sp,
                        fontWeight   = FontWeight.SemiBold,
                        letterSpacing = 3.2.sp,
                    ),
                )
                Spacer(Modifier.height(22.dp))
                // Boot progress bar
                Box(
                    modifier = Modifier
                        .width(168.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(trackBg),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill width follows boot, and coerceIn keeps the fraction within 0..1.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(boot.value.coerceIn(0f, 1f))
                            .clip(RoundedCornerShape(999.dp))
                            .background(StavoPrimary)
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    text  = stringResource(R.string.splash_initializing),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = muted.copy(alpha = 0.85f), fontSize = 11.sp,
                    ),
                )
            }
        }

        // Version string fades with the background
        Text(
            text     = stringResource(R.string.splash_version),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 24.dp)
                .alpha(chromeAlpha.value * bgAlpha),
            style    = MaterialTheme.typography.labelSmall.copy(
                color = muted.copy(alpha = 0.70f), fontSize = 11.sp,
            ),
        )
    }
}
