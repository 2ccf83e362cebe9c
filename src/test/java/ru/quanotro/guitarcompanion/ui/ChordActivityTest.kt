/*
 * Drives ChordActivity in Robolectric: it opens the screen with an intent from createIntent, reads
 * the selected index of each SelectAdapter list, clicks rows, and recreates the activity to check
 * that the choices survive. It covers both orientations, the library list replacing an unsupported
 * modifier, the fallbacks for bad intents, and that playback writes audio until the screen pauses.
 * After each click the main looper is idled so posted updates apply before the asserts.
 */
package ru.quanotro.guitarcompanion.ui

import android.app.Activity
import android.content.Intent
import android.media.AudioTrack
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import ru.quanotro.guitarcompanion.GuitarCompanionApplication
import ru.quanotro.guitarcompanion.Library
import ru.quanotro.guitarcompanion.R
import ru.quanotro.guitarcompanion.model.Chord
import ru.quanotro.guitarcompanion.model.Modifier
import ru.quanotro.guitarcompanion.model.Note
import ru.quanotro.guitarcompanion.ui.adapter.SelectAdapter

@RunWith(RobolectricTestRunner::class)
class ChordActivityTest {

    /**
     * Patterns are addressed by their index in the default library's list, the same index the
     * pattern list selects.
     */
    private val patterns = GuitarCompanionApplication.vorbisSoundLibraries.library[Library.Default]!!.patterns

    private fun launch(chord: Chord) = Robolectric.buildActivity(ChordActivity::class.java,
        ChordActivity.createIntent(RuntimeEnvironment.getApplication(), chord, 3)).setup()

    private fun list(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id)

    /**
     * The cast fails unless the list's adapter is a SelectAdapter.
     */
    private fun selected(activity: Activity, id: Int) = (list(activity, id).adapter as SelectAdapter).selectedItemIndex

    private fun row(activity: Activity, id: Int, position: Int) =
        list(activity, id).findViewHolderForAdapterPosition(position) as SelectAdapter.SelectViewHolder

    private fun click(activity: Activity, id: Int, position: Int) {
        row(activity, id, position).itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun showsAndKeepsTheSelection(notesId: Int, modifiersId: Int) {
        // C#, pattern 2, 4 repeats and Minor, so every list starts on an item other than the
        // first.
        val controller = launch(Chord(Note.Cdi, patterns[2], 4, Modifier.Minor, Library.Default))
        var activity = controller.get()
        assertEquals(Note.Cdi.ordinal, selected(activity, notesId))
        assertTrue(row(activity, notesId, Note.Cdi.ordinal).isSelected)
        assertEquals(Modifier.Minor.ordinal, selected(activity, modifiersId))
        assertEquals(2, selected(activity, R.id.patternsRecyclerView))
        assertEquals("4", activity.findViewById<TextView>(R.id.repeatsTextView).text.toString())
        // The default library has no Seventh samples, so that row is hidden.
        assertEquals(View.GONE, row(activity, modifiersId, Modifier.Seventh.ordinal).itemView.visibility)

        click(activity, notesId, Note.D.ordinal)
        assertTrue(row(activity, notesId, Note.D.ordinal).isSelected)
        assertFalse(row(activity, notesId, Note.Cdi.ordinal).isSelected)
        click(activity, modifiersId, Modifier.Major.ordinal)
        click(activity, R.id.patternsRecyclerView, 3)
        // Setting the progress programmatically still fires the listener; 7 shows as 8, so the
        // shown count is progress plus one.
        activity.findViewById<SeekBar>(R.id.repeatsSeekBar).progress = 7

        // recreate rebuilds the activity from saved state, so these values must come back rather
        // than the intent's.
        activity = controller.recreate().get()
        assertEquals(Note.D.ordinal, selected(activity, notesId))
        assertEquals(Modifier.Major.ordinal, selected(activity, modifiersId))
        assertEquals(3, selected(activity, R.id.patternsRecyclerView))
        assertEquals("8", activity.findViewById<TextView>(R.id.repeatsTextView).text.toString())
    }

    @Test
    fun showsAndKeepsTheSelectionInPortrait() =
        showsAndKeepsTheSelection(R.id.notesHorizontalRecyclerView, R.id.modifiersHorizontalRecyclerView)

    @Test
    @Config(qualifiers = "land")
    fun showsAndKeepsTheSelectionInLandscape() =
        showsAndKeepsTheSelection(R.id.notesVerticalRecyclerView, R.id.modifiersVerticalRecyclerView)

    @Test
    fun choosingTheLibraryDropsAnUnsupportedModifierAndKeepsThePattern() {
        val activity = launch(Chord(Note.E, patterns[4], 1, Modifier.Seventh, Library.Default)).get()
        // Clicking the library that is already chosen still applies it: Seventh becomes Major and
        // pattern 4 stays.
        click(activity, R.id.librariesHorizontalRecyclerView, Library.Default.ordinal)
        assertEquals(Modifier.Major.ordinal, selected(activity, R.id.modifiersHorizontalRecyclerView))
        assertEquals(4, selected(activity, R.id.patternsRecyclerView))
    }

    @Test
    fun intentFallbacks() {
        // Out-of-range ordinals and an unknown pattern id, like missing extras, must give the
        // default chord and index -1.
        val bad = Intent().putExtra("CHORD_NOTE_EXTRA", 99).putExtra("CHORD_MODIFIER_EXTRA", -1)
            .putExtra("CHORD_LIBRARY_EXTRA", 7).putExtra("CHORD_PATTERN_EXTRA", "unknown")
        for (intent in listOf(Intent(), bad)) {
            // The defaults are A, the first pattern, 1 repeat, Major and Default.
            assertEquals(Chord(Note.A, patterns[0], 1, Modifier.Major, Library.Default),
                ChordActivity.getChordFromIntent(intent))
            assertEquals(-1, ChordActivity.getIndexFromIntent(intent))
        }
    }

    @Test
    fun playSoundsUntilTheScreenIsLeft() {
        val written = mutableListOf<Byte>()
        var track: AudioTrack? = null
        // The listener runs on the writing thread, so the list and the captured track are shared
        // under the lock.
        ShadowAudioTrack.addAudioDataListener { audioTrack, bytes, _ ->
            synchronized(written) {
                track = audioTrack
                written += bytes.toList()
            }
        }
        val controller = launch(Chord(Note.A, patterns[0], 1, Modifier.Major, Library.Default))
        controller.get().findViewById<View>(R.id.playImageButton).performClick()
        val deadline = System.currentTimeMillis() + 10_000
        // Silence is written as zero bytes, so a byte above 20 shows that a sound was mixed in;
        // this polls for up to 10 seconds.
        while (synchronized(written) { written.none { it > 20 } } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        assertTrue(synchronized(written) { written.any { it > 20 } })

        controller.pause()
        // Requires that pausing released the captured track; a released AudioTrack reports
        // STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track!!.state)
    }
}
