/*
 * Plays chords on a background thread: ChordsTrack places each fraction in time, render mixes
 * whatever sounds at each frame with an optional metronome, and the bytes stream to an AudioTrack
 * whose blocking writes keep the pace. The caller calls play, then stop, which waits for the
 * thread and releases the track, so playing again needs a new player.
 */
package ru.quanotro.guitarcompanion.player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import ru.quanotro.guitarcompanion.GuitarCompanionApplication
import ru.quanotro.guitarcompanion.model.Chord
import ru.quanotro.guitarcompanion.model.FractionType

/**
 * Plays chords: mixes the fractions of their ChordsTrack sounding at each frame into 16-bit mono
 * PCM on its own thread and writes it to an AudioTrack. With loop it plays again from the start;
 * startChordIndex starts at that chord's first fraction; metronome adds the library's drumsticks
 * on each beat, and countIn plays one bar of them first.
 */
class TrackPlayer(
    chords: List<Chord>,
    bpm: Int,
    accuracy: Float,
    private val loop: Boolean,
    startChordIndex: Int,
    private val metronome: Boolean,
    private val countIn: Boolean
) {
    private val track = ChordsTrack(chords, bpm, accuracy)
    /**
     * Frames skipped to reach startChordIndex: one earlier chord with 2 repeats of an 8-fraction
     * pattern at 11025 frames a fraction gives 16 × 11025 = 176400.
     */
    private val startFrame = chords.take(startChordIndex)
        .sumOf { it.repeats * it.pattern.fractions.size } * track.fractionFramesCount
    /**
     * Four fractions make one beat, so a beat is 44100 frames, one second, at 60 bpm.
     */
    private val beatFramesCount = track.fractionFramesCount * 4
    // Decoded only when a beat is heard: the chord screen's preview plays neither.
    private val drumsticks = chords.firstOrNull()?.takeIf { metronome || countIn }?.let {
        // The first chord's library, note and modifier supply the beat for the whole track; a
        // Library missing from the map throws, and a null sound leaves beatSample at 0.
        GuitarCompanionApplication.vorbisSoundLibraries.library[it.library]!!
            .getVorbisSound(it.note, it.modifier, FractionType.Drumsticks)
    }
    private val bufferSize = AudioTrack.getMinBufferSize(
        VorbisSound.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
    private val audioTrack = AudioTrack(
        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
        AudioFormat.Builder().setSampleRate(VorbisSound.SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
        bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)

    @Volatile
    private var playing = false
    private var thread: Thread? = null

    fun play() {
        playing = true
        audioTrack.play()
        thread = Thread { render() }.also { it.start() }
    }

    fun stop() {
        playing = false
        // Joining first keeps render from writing to a released track; render exits at its next
        // frame check once playing is false.
        thread?.join()
        audioTrack.release()
    }

    private fun beatSample(frame: Int): Float =
        drumsticks?.getSample(frame % beatFramesCount)?.toFloat() ?: 0f

    private fun render() {
        // Two bytes per mono frame: 8820 bytes, a tenth of a second.
        val buffer = ByteArray(BUFFER_FRAMES * 2)
        var filled = 0
        // Shared by the count-in and the chords; filled carries over between calls, so a
        // part-filled buffer continues into the next range.
        fun write(frames: IntRange, sampleAt: (Int) -> Float) {
            for (frame in frames) {
                if (!playing) return
                // Clamping keeps a loud mix from wrapping: 30000 plus 10000 becomes 32767, not a
                // negative sample.
                val sample = sampleAt(frame).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                buffer[filled++] = sample.toByte()
                buffer[filled++] = (sample shr 8).toByte()
                if (filled == buffer.size) {
                    // In stream mode this blocks until the track takes the bytes, which paces
                    // render to playback speed.
                    audioTrack.write(buffer, 0, filled)
                    filled = 0
                }
            }
        }
        // Four beats, counted from frame 0 so the clicks fall on beat boundaries: 176400 frames at
        // 60 bpm.
        if (countIn) write(0 until beatFramesCount * 4) { beatSample(it) }
        do {
            // Frames are track positions, so the metronome and the fractions line up; each
            // fraction is read at its own offset and scaled by its volume.
            write(startFrame until track.durationFramesCount) { frame ->
                var sample = if (metronome) beatSample(frame) else 0f
                track.forEachFractionsAtFrame(frame) {
                    sample += it.vorbisSound.getSample(frame - it.startFrame) * it.volume
                }
                sample
            }
        } while (loop && playing && track.durationFramesCount > startFrame)
        // The last partial buffer is flushed only when playback ended on its own.
        if (playing && filled > 0) audioTrack.write(buffer, 0, filled)
    }

    companion object {
        private const val BUFFER_FRAMES = 4410
    }
}
