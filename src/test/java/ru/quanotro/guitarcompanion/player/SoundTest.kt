/*
 * Tests the sound layer: decoding of one VorbisSound, how ChordsTrack places pattern fractions in
 * frames and sets their volume and jitter, how a VorbisSoundLibrary takes several variants of one
 * key in turn, and that PatternView draws a waveform only for a pattern with strokes. The tests
 * use the app's raw resources and the libraries built at startup.
 */
package ru.quanotro.guitarcompanion.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import ru.quanotro.guitarcompanion.GuitarCompanionApplication
import ru.quanotro.guitarcompanion.Library
import ru.quanotro.guitarcompanion.R
import ru.quanotro.guitarcompanion.ShortBinaryOperations
import ru.quanotro.guitarcompanion.model.Chord
import ru.quanotro.guitarcompanion.model.FractionType
import ru.quanotro.guitarcompanion.model.Modifier
import ru.quanotro.guitarcompanion.model.Note
import ru.quanotro.guitarcompanion.model.Pattern
import ru.quanotro.guitarcompanion.model.patterns.EmptyPattern
import ru.quanotro.guitarcompanion.model.patterns.SpacedPattern
import ru.quanotro.guitarcompanion.model.patterns.StandardPattern
import ru.quanotro.guitarcompanion.ui.view.PatternView

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SoundTest {

    private val app = RuntimeEnvironment.getApplication()
    private val library = GuitarCompanionApplication.vorbisSoundLibraries.library[Library.Default]!!

    /**
     * Fixes A major in the default library, so only the pattern and the repeats vary.
     */
    private fun chord(pattern: Pattern, repeats: Int = 1) = Chord(Note.A, pattern, repeats, Modifier.Major, Library.Default)

    @Test
    fun decodesASample() {
        val sound = VorbisSound(app, R.raw.chords_a_down)
        // About one second of audio at 44100 frames per second.
        assertTrue(sound.framesCount() in 40000..48000)
        assertTrue((0 until sound.framesCount()).any { sound.getSample(it) > 5000 })
        // 500 ms maps to frame 22050, so the byte form and the sample form must agree.
        assertEquals(sound.getSample(22050), ShortBinaryOperations.toShort(sound.getPcmFrameAtMillis(500)))
        // 5000 ms lies past the end, which gives no bytes.
        assertEquals(0, sound.getPcmFrameAtMillis(5000).size)
    }

    @Test
    fun placesFractionsInTime() {
        val track = ChordsTrack(listOf(chord(SpacedPattern(), 2)), 60, 1f)
        // 60 bpm gives 44100 frames a beat and a quarter of that per fraction.
        assertEquals(11025, track.fractionFramesCount)
        // D---U--- twice: only the strokes sound, the empty slots keep the rhythm.
        val fractions = track.trackFractionsArray
        // Only D and U make entries: slot 0 at frame 0 and slot 4 at 4 × 11025 = 44100, then the
        // same again 88200 frames later.
        assertEquals(listOf(0, 44100, 88200, 132300), fractions.map { it.startFrame })
        assertEquals(listOf(0, 4, 0, 4), fractions.map { it.fractionIndex })
        // Each sound ends 4410 frames after the next stroke starts (44100 + 4410 = 48510), so
        // neighbours overlap; the last one runs for its full sample.
        assertEquals(listOf(48510, 92610, 136710), fractions.dropLast(1).map { it.endFrame })
        assertEquals(132300 + fractions.last().vorbisSound.framesCount(), track.durationFramesCount)
        // With accuracy 1 the volumes have no spread.
        fractions.forEach { assertEquals(0.99f, it.volume, 1e-4f) }
        var sounding = 0
        track.forEachFractionsAtFrame(44100 + 100) { sounding++ }
        // At frame 44200 the first stroke still sounds until 48510, so two overlap.
        assertEquals(2, sounding)

        // An all-empty pattern makes no entries, so the length is 0.
        assertEquals(0, ChordsTrack(listOf(chord(EmptyPattern())), 60, 1f).durationFramesCount)
    }

    @Test
    fun inaccuracyStaysInBounds() {
        // Accuracy 0 gives the widest jitter; 8 repeats give enough strokes to see it.
        val track = ChordsTrack(listOf(chord(StandardPattern(), 8)), 60, 0f)
        track.trackFractionsArray.forEachIndexed { i, it ->
            val slot = (i / 6 * 8 + it.fractionIndex) * track.fractionFramesCount
            // A start may drift at most 4410 frames either way from its slot and never before
            // frame 0.
            assertTrue(it.startFrame >= 0 && it.startFrame in slot - 4410..slot + 4410)
            assertTrue(it.volume in 0.485f..0.995f)
        }
        assertTrue(track.trackFractionsArray.map { it.volume }.distinct().size > 1)
    }

    @Test
    fun libraryTakesVariantsInTurn() {
        val key = VorbisSoundLibrary.Key(Note.A, Modifier.Major, FractionType.Down)
        // A library with three sounds under one key and only Major allowed.
        val variants = object : VorbisSoundLibrary(app, R.string.library_default) {
            override val modifiers = setOf(Modifier.Major)
            init {
                addResourceVariant(key, R.raw.drumsticks)
                addResourceVariant(key, R.raw.chords_muted_down)
                addResourceVariant(key, R.raw.chords_a_down)
            }
        }
        val sounds = (0 until 4).map { variants.getVorbisSound(Note.A, Modifier.Major, FractionType.Down)!! }
        // The first three calls give three different sounds, told apart by length, and the fourth
        // wraps back to the same instance as the first.
        assertEquals(3, sounds.take(3).map { it.framesCount() }.distinct().size)
        assertSame(sounds[0], sounds[3])

        // The default library has no Seventh sounds, so it gives null rather than another sound.
        assertNull(library.getVorbisSound(Note.A, Modifier.Seventh, FractionType.Down))
    }

    /**
     * Draws repeatedly for up to 5 seconds, since the wave appears only once the sound is ready;
     * true as soon as any pixel of row 40 has the wave colour.
     */
    private fun drawWave(pattern: Pattern): Boolean {
        val view = PatternView(app)
        view.setPattern(pattern)
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 100)
        val wave = app.getColor(R.color.colorAccentPalette4)
        val deadline = System.currentTimeMillis() + 5000
        do {
            val bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // A row well above the centre line is reached only by a loud sample.
            if ((0 until 400).any { bitmap.getPixel(it, 40) == wave }) return true
            Thread.sleep(50)
        } while (System.currentTimeMillis() < deadline)
        return false
    }

    @Test
    fun patternViewDrawsTheWave() {
        assertTrue(drawWave(StandardPattern()))
        // An empty pattern never reaches row 40, so this case waits the full 5 seconds.
        assertFalse(drawWave(EmptyPattern()))
    }
}
