/*
 * Lays a chord progression out as a timeline of sample placements, each with a jittered start
 * frame, an end frame and a volume, all computed once in the constructor; a player then asks which
 * placements cover a given frame.
 */
package ru.quanotro.guitarcompanion.player

import java.util.LinkedList
import kotlin.math.max
import kotlin.random.Random
import ru.quanotro.guitarcompanion.GuitarCompanionApplication
import ru.quanotro.guitarcompanion.model.Chord

data class ChordsTrack(val chords: List<Chord>, val bpm: Int, val accuracy: Float) {
    /**
     * Frames per quarter beat, truncated; at 120 bpm this is 0.125 times SAMPLE_RATE.
     */
    val fractionFramesCount: Int = (60f / bpm / 4 * VorbisSound.SAMPLE_RATE).toInt()
    val durationFramesCount: Int
    val trackFractionsArray: Array<VorbisTrackFraction>
    
    data class VorbisTrackFraction(val chordIndex: Int,
                                   val fractionIndex: Int,
                                   val startFrame: Int,
                                   var endFrame: Int,
                                   val volume: Float,
                                   val vorbisSound: VorbisSound)
    
    init {
        var frames = 0

        val trackFractions = LinkedList<VorbisTrackFraction>()

        chords.forEachIndexed { i,  chord ->
            val library = GuitarCompanionApplication.vorbisSoundLibraries.library[chord.library]!!
            for (repeat in 0 until chord.repeats) {
                chord.pattern.fractions.forEachIndexed { j, fraction ->
                    val vorbisSound = library.getVorbisSound(chord.note, chord.modifier, fraction.type)
                    if (vorbisSound != null) {
                        // Each new placement closes the previous one 4410 frames after this slot's
                        // unjittered start, so consecutive placements can overlap.
                        trackFractions.lastOrNull()?.apply { endFrame = frames + 4410 }
                        // At accuracy 0.5 the jitter is drawn from -2205..2205 inclusive; at 1.0
                        // it is always 0.
                        val offset = Random.nextInt(-((1.0f - accuracy) * 4410).toInt(), (4410 * (1.0f - accuracy)).toInt() + 1)
                        // Accuracy 0.5 gives volume 74..99, 1.0 gives 99; accentFactor scales the
                        // result.
                        val volume = Random.nextInt((accuracy * 50).toInt() + 49, 100)
                        trackFractions.add(VorbisTrackFraction(i, j, max(0, offset + frames), 0, fraction.accentFactor * volume * 0.01f, vorbisSound))
                    }
                    // Time advances even when no sound was found, keeping later slots on the grid.
                    frames += fractionFramesCount
                }
            }
        }

        trackFractions.lastOrNull()?.apply { endFrame = startFrame + vorbisSound.framesCount() }
        // The last placement ran to the end of its own sample; a track with no placements has
        // duration 0.
        durationFramesCount = trackFractions.lastOrNull()?.endFrame ?:0
        trackFractionsArray = trackFractions.toTypedArray()
    }



    /**
     * Linear scan over the half-open range startFrame until endFrame; every overlapping placement
     * is passed to func.
     */
    fun forEachFractionsAtFrame(frame: Int, func: (VorbisTrackFraction) -> Unit) {
        trackFractionsArray.forEach {
            if (frame >= it.startFrame && frame < it.endFrame)
                func.invoke(it)
        }
    }
}
