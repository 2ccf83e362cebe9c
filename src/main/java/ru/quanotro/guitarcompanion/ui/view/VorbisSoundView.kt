/*
 * Draws a chord's strum pattern as a waveform: a background fill, then two paths mirrored around
 * the centre line. Setting the chord or the sound library starts a background thread that fills a
 * shared map of decoded sounds. onDraw reads that map under the same lock. A generation counter
 * stops older loads from changing the map once a newer one has begun. Changing bpm or isCurrent
 * only triggers a redraw.
 */
package ru.quanotro.guitarcompanion.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.properties.Delegates
import ru.quanotro.guitarcompanion.R
import ru.quanotro.guitarcompanion.ShortBinaryOperations
import ru.quanotro.guitarcompanion.model.Chord
import ru.quanotro.guitarcompanion.model.Fraction
import ru.quanotro.guitarcompanion.model.FractionType
import ru.quanotro.guitarcompanion.model.Modifier
import ru.quanotro.guitarcompanion.model.Note
import ru.quanotro.guitarcompanion.player.VorbisSound
import ru.quanotro.guitarcompanion.player.VorbisSoundLibrary

/**
 * Draws the waveform of a chord's strum pattern using its decoded Vorbis sounds.
 */
open class VorbisSoundView : View {

    /**
     * Identifies one sound by the chord's note and modifier plus a fraction's type, so fractions
     * of the same type share one entry.
     */
    data class Key(
        val note: Note,
        val modifier: Modifier,
        val fractionType: FractionType
    )

    /**
     * Written by loader threads and read by onDraw, always under its own lock. A null value
     * records that the library returned no sound, so that key is not requested again during the
     * same load.
     */
    private val vorbisSoundsByKey = mutableMapOf<Key, VorbisSound?>()

    /** Counts the loads started; only the latest one may clear or fill vorbisSoundsByKey. */
    private var loadGeneration = 0

    var bpm: Int by Delegates.observable(0) { _,_,_ ->
        invalidate()
    }

    /**
     * Every assignment starts a fresh background load, even when the same chord is set again.
     */
    var chord: Chord? by Delegates.observable(null) { _,_,_ ->
        loadVorbisSounds()
    }

    var vorbisSoundLibrary: VorbisSoundLibrary? by Delegates.observable(null) { _,_,_ ->
        loadVorbisSounds()
    }

    var isCurrent: Boolean by Delegates.observable(false) { _,_,_ ->
        invalidate()
    }

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
    }

    private fun loadVorbisSounds(){
        // Each load takes a new number under the lock; a thread whose number is no longer current
        // stops writing to the map.
        val generation = synchronized(vorbisSoundsByKey) { ++loadGeneration }
        Thread {
            synchronized(vorbisSoundsByKey) {
                if (generation == loadGeneration) vorbisSoundsByKey.clear()
            }
            chord?.let { chord ->
                chord.pattern.fractions.forEach { fraction ->
                    val key = Key(chord.note, chord.modifier, fraction.type)
                    synchronized(vorbisSoundsByKey) {
                        // Skips fraction types already present, so a pattern whose four fractions
                        // share one type loads only one sound.
                        if (key in vorbisSoundsByKey) {
                            return@forEach
                        }
                    }
                    // Fetched outside the lock, so onDraw's lookup does not wait while this call
                    // runs.
                    val vorbisSound = vorbisSoundLibrary?.getVorbisSound(chord.note, chord.modifier, fraction.type)
                    synchronized(vorbisSoundsByKey) {
                        if (generation == loadGeneration) vorbisSoundsByKey[key] = vorbisSound
                    }
                }
            }
            // invalidate is posted so that it runs on the UI thread, and is skipped while the view
            // is detached.
            if (isAttachedToWindow) {
                post {
                    invalidate()
                }
            }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val chord = chord ?: return
        val paint  = Paint(Paint.ANTI_ALIAS_FLAG)

        paint.color = if (isCurrent)
            ContextCompat.getColor(context, R.color.colorAccentPalette3)
        else
            ContextCompat.getColor(context, R.color.colorAccentPalette2)

        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        paint.color = if (isCurrent)
            ContextCompat.getColor(context, R.color.colorAccentPalette5)
        else
            ContextCompat.getColor(context, R.color.colorAccentPalette4)

        // Each fraction lasts a quarter of a beat: at 120 bpm that is 60/120*1000/4 = 125 ms, so
        // eight fractions span 1000 ms.
        val fractionLenMs = (60f / bpm * 1000 / 4f).toInt()
        val chordSpanMs = chord.pattern.fractions.size * fractionLenMs
        val waveUpperPath = Path()
        val waveBottomPath = Path()
        waveUpperPath.moveTo(0f, height.toFloat() / 2)
        waveBottomPath.moveTo(0f, height.toFloat() / 2)
        var lastSound: VorbisSound? = null
        var lastFraction: Fraction? = null
        var lastSoundStartedFractionNum = 0
        // One sample every two pixels across the view's width
        (0 until width / 2).forEach { x ->
            val xOffsetMs = (2f * x / width * chordSpanMs).toInt()
            // With eight fractions over 1000 ms, 300 ms gives 2.4, which becomes index 2. Because
            // x is below width/2, the ratio stays under 1 and the index stays within the list.
            val currentFractionNum = (xOffsetMs / chordSpanMs.toFloat() * chord.pattern.fractions.size).toInt()
            val fraction = chord.pattern.fractions[currentFractionNum]
            val sound = synchronized(vorbisSoundsByKey) {
                vorbisSoundsByKey[Key(chord.note, chord.modifier, fraction.type)]
            }
            // A fraction with no sound keeps drawing the previous sound, still timed from the
            // fraction where that sound started.
            if (sound != null) {
                lastSound = sound
                lastFraction = fraction
                lastSoundStartedFractionNum = currentFractionNum
            }
            lastSound?.let { lastSound ->
                val inSoundOffsetMs = xOffsetMs - fractionLenMs * lastSoundStartedFractionNum
                val frame = lastSound.getPcmFrameAtMillis(inSoundOffsetMs)
                val frameSample = if (frame.isNotEmpty())
                    ShortBinaryOperations.toShort(frame).toFloat()
                else
                    0f
                val minFrameSample = kotlin.math.min(frameSample, 0f)
                val maxFrameSample = kotlin.math.max(frameSample, 0f)
                // Either the min or the max is zero, so this yields the sample's absolute value
                // scaled by the fraction's accent factor.
                val amplitude =
                    (maxFrameSample - minFrameSample) * (lastFraction?.accentFactor ?: 1f)
                // Dividing by 32768 scales a 16-bit sample to at most 1; the upper and lower
                // points sit the same distance from the centre.
                val firstHalfY = height / 2f - height * (amplitude / 32768f) / 2f
                val secondHalfY = height / 2f + amplitude / 32768f * height / 2f
                waveUpperPath.lineTo(x * 2f, firstHalfY)
                waveBottomPath.lineTo(x * 2f, secondHalfY)
            }
        }
        // Both paths return to the centre line at the right edge before they are drawn.
        waveUpperPath.lineTo(width.toFloat(), height.toFloat() / 2)
        waveBottomPath.lineTo(width.toFloat(), height.toFloat() / 2)
        canvas.drawPath(waveUpperPath, paint)
        canvas.drawPath(waveBottomPath, paint)
    }

}
