/*
 * Lets the user edit one chord (note, modifier, sound library, pattern and repeat count), preview
 * it, and hand it back to the caller as an activity result. createIntent packs a chord and its
 * slot index into extras, and getChordFromIntent unpacks them, falling back to defaults for
 * missing or out-of-range values. onCreate fills four SelectAdapters, seeds them from saved state
 * or the launch intent, and selectedChord reads the chord back from those adapters and the seek
 * bar whenever it is needed. Picking another library calls updateLibrary, which hides modifiers
 * that library lacks and swaps the pattern list.
 */
package ru.quanotro.guitarcompanion.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import ru.quanotro.guitarcompanion.FeaturesChecker
import ru.quanotro.guitarcompanion.GuitarCompanionApplication
import ru.quanotro.guitarcompanion.Library
import ru.quanotro.guitarcompanion.R
import ru.quanotro.guitarcompanion.databinding.ActivityChordBinding
import ru.quanotro.guitarcompanion.model.Chord
import ru.quanotro.guitarcompanion.model.Modifier
import ru.quanotro.guitarcompanion.model.Note
import ru.quanotro.guitarcompanion.model.Pattern
import ru.quanotro.guitarcompanion.player.TrackPlayer
import ru.quanotro.guitarcompanion.ui.adapter.SelectAdapter
import ru.quanotro.guitarcompanion.ui.view.PatternView

class ChordActivity : AppCompatActivity() {

    companion object {

        /**
         * Enums travel as ordinals and the pattern as its id, so the reader must resolve them
         * against the same enum order and the chord's library; index is passed through untouched
         * so the caller can tell which slot was edited.
         */
        fun createIntent(context: Context, chord: Chord, index: Int): Intent {
            return Intent(context, ChordActivity::class.java).also {
                it.putExtra(CHORD_NOTE_EXTRA, chord.note.ordinal)
                it.putExtra(CHORD_MODIFIER_EXTRA, chord.modifier.ordinal)
                it.putExtra(CHORD_LIBRARY_EXTRA, chord.library.ordinal)
                it.putExtra(CHORD_PATTERN_EXTRA, chord.pattern.id)
                it.putExtra(CHORD_REPEATS_EXTRA, chord.repeats)
                it.putExtra(INDEX_EXTRA, index)
            }
        }

        /**
         * A missing or out-of-range ordinal falls back to a fixed value, e.g. a note extra of 99
         * gives Note.A and an absent repeats extra gives 1.
         */
        fun getChordFromIntent(intent: Intent): Chord {
            val note = Note.values().getOrNull(intent.getIntExtra(CHORD_NOTE_EXTRA, 0)) ?: Note.A
            val modifier = Modifier.values().getOrNull(intent.getIntExtra(CHORD_MODIFIER_EXTRA, 0))
                    ?: Modifier.Major
            val repeats = intent.getIntExtra(CHORD_REPEATS_EXTRA, 1)
            val library = Library.values().getOrNull(intent.getIntExtra(CHORD_LIBRARY_EXTRA, 0))
                    ?: Library.Default

            // The !! requires an entry for the chosen library, and patterns[0] requires a
            // non-empty list, since an unknown or absent pattern id falls back to the first
            // pattern.
            val patterns: List<Pattern> = GuitarCompanionApplication.vorbisSoundLibraries.library[library]!!.patterns
            val pattern = patterns.firstOrNull { it.id == intent.getStringExtra(CHORD_PATTERN_EXTRA) } ?: patterns[0]
            return Chord(note, pattern, repeats, modifier, library)
        }

        fun getIndexFromIntent(intent: Intent): Int {
            // Returns -1 when the launcher gave no index.
            return intent.getIntExtra(INDEX_EXTRA, -1)
        }

        private const val CHORD_NOTE_EXTRA = "CHORD_NOTE_EXTRA"
        private const val CHORD_MODIFIER_EXTRA = "CHORD_MODIFIER_EXTRA"
        private const val CHORD_LIBRARY_EXTRA = "CHORD_LIBRARY_EXTRA"
        private const val CHORD_REPEATS_EXTRA = "CHORD_REPEATS_EXTRA"
        private const val CHORD_PATTERN_EXTRA = "CHORD_PATTERN_EXTRA"
        private const val INDEX_EXTRA = "INDEX_EXTRA"
        /**
         * Key under which the current selection is saved as an Intent, so restoring reuses
         * getChordFromIntent.
         */
        private const val INSTANCE_STATE_INTENT = "INSTANCE_STATE_INTENT"
    }

    private lateinit var binding: ActivityChordBinding

    /**
     * Null until the first preview, then replaced on every play.
     */
    private var trackPlayer: TrackPlayer? = null

    /**
     * These label lists follow enum order, so an adapter position equals the enum ordinal that
     * selectedChord and onCreate rely on.
     */
    private val notes = Note.values().map { Note.getName(it) }
    private val modifiers = Modifier.values().map { Modifier.getName(it) }
    private val libraries = Library.values().map { GuitarCompanionApplication.vorbisSoundLibraries.library[it]!!.name }

    /**
     * The layout inflates either the horizontal or the vertical variant, and the getter returns
     * whichever one is present.
     */
    private val notesRecyclerView: RecyclerView?
        get() = binding.notesHorizontalRecyclerView ?: binding.notesVerticalRecyclerView
    private val modifiersRecyclerView: RecyclerView?
        get() = binding.modifiersHorizontalRecyclerView ?: binding.modifiersVerticalRecyclerView
    private val librariesRecyclerView: RecyclerView?
        get() = binding.librariesHorizontalRecyclerView ?: binding.librariesVerticalRecyclerView

    /**
     * Read from the current RecyclerView on each access, so it stays null until onCreate attaches
     * the adapter.
     */
    private val noteSelectAdapter: SelectAdapter?
        get() {
            return notesRecyclerView?.adapter as? SelectAdapter
        }
    private val modifiersSelectAdapter: SelectAdapter?
        get() {
            return modifiersRecyclerView?.adapter as? SelectAdapter
        }
    private val librariesSelectAdapter: SelectAdapter?
        get() {
            return librariesRecyclerView?.adapter as? SelectAdapter
        }
    private val patternsSelectAdapter: SelectAdapter?
        get() {
            return binding.patternsRecyclerView.adapter as? SelectAdapter
        }
    /**
     * Rebuilt on every read; an unselected index of -1 falls back to defaults, and seek bar
     * progress 3 gives 4 repeats.
     */
    private val selectedChord: Chord
        get() {
            val note = Note.values().getOrNull(noteSelectAdapter?.selectedItemIndex ?: -1) ?: Note.A
            val modifier = Modifier.values().getOrNull(modifiersSelectAdapter?.selectedItemIndex ?: -1) ?: Modifier.Major
            val library = Library.values().getOrNull(librariesSelectAdapter?.selectedItemIndex ?: -1) ?: Library.Default
            val patterns = GuitarCompanionApplication.vorbisSoundLibraries.library[library]!!.patterns
            val pattern = patterns.getOrNull(patternsSelectAdapter?.selectedItemIndex ?: -1) ?: patterns[0]
            val repeats = binding.repeatsSeekBar.progress + 1
            return Chord(note, pattern, repeats, modifier, library)
        }

    /**
     * Lazy because the intent can only be read once the activity exists; every later use sees the
     * launch values.
     */
    private val intentChord: Chord by lazy {
        getChordFromIntent(intent)
    }

    private val intentIndex: Int by lazy {
        getIndexFromIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Both variants get a manager because only the inflated one is non-null; the other call is
        // skipped by ?.
        binding.notesHorizontalRecyclerView?.layoutManager = GridLayoutManager(this, 2, RecyclerView.HORIZONTAL, false)
        binding.notesVerticalRecyclerView?.layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        notesRecyclerView?.adapter = SelectAdapter(notes)
        binding.modifiersHorizontalRecyclerView?.layoutManager = GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false)
        binding.modifiersVerticalRecyclerView?.layoutManager = GridLayoutManager(this, 1, RecyclerView.VERTICAL, false)
        modifiersRecyclerView?.adapter = SelectAdapter(modifiers)
        binding.librariesHorizontalRecyclerView?.layoutManager = GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false)
        binding.librariesVerticalRecyclerView?.layoutManager = GridLayoutManager(this, 1, RecyclerView.VERTICAL, false)
        librariesRecyclerView?.adapter = SelectAdapter(libraries) { LibrariesViewHolderCallback() }
        librariesRecyclerView?.setHasFixedSize(false)

        // Saved state takes priority over the launch intent, so edits survive recreation such as
        // rotation.
        val chord = savedInstanceState?.getParcelable<Intent>(INSTANCE_STATE_INTENT)?.let { getChordFromIntent(it) }
                ?: intentChord
        // The pattern list comes from the chord's own library, the same one getChordFromIntent
        // searched, so the chord's pattern id is found in it.
        val patterns = GuitarCompanionApplication.vorbisSoundLibraries.library[chord.library]!!.patterns
        binding.patternsRecyclerView.layoutManager = GridLayoutManager(this, 1, RecyclerView.VERTICAL, false)
        binding.patternsRecyclerView.adapter = SelectAdapter(patterns) { PatternViewHolderCallback() }

        noteSelectAdapter?.selectedItemIndex = chord.note.ordinal
        notesRecyclerView?.scrollToPosition(noteSelectAdapter?.selectedItemIndex ?: -1)

        modifiersSelectAdapter?.selectedItemIndex = chord.modifier.ordinal
        modifiersRecyclerView?.scrollToPosition(modifiersSelectAdapter?.selectedItemIndex ?: -1)

        librariesSelectAdapter?.selectedItemIndex = chord.library.ordinal
        librariesRecyclerView?.scrollToPosition(librariesSelectAdapter?.selectedItemIndex ?: -1)
        // Registered after the initial selection is set.
        librariesSelectAdapter?.onSelectedItemListener = { oldIndex, newIndex -> updateLibrary(oldIndex, newIndex) }

        patternsSelectAdapter?.selectedItemIndex = patterns.indexOfFirst { it.id == chord.pattern.id }
        binding.patternsRecyclerView.scrollToPosition(patternsSelectAdapter?.selectedItemIndex ?: -1)

        // The listener is attached before progress is set so the repeats label can follow the
        // seeded value; progress 0..15 maps to 1..16 repeats.
        binding.repeatsSeekBar.setOnSeekBarChangeListener(createRepeatsSeekBarChanged())
        binding.repeatsSeekBar.progress = chord.repeats - 1
        binding.repeatsSeekBar.max = 15

        binding.playImageButton.setOnClickListener {
            playSelectedChord()
        }
        binding.acceptButton.setOnClickListener {
            // A chord that FeaturesChecker rejects is not returned; the purchase dialog is shown
            // and the screen stays open.
            if (FeaturesChecker.canPlayChord(selectedChord)) {
                // The result reuses createIntent with the launch index, so the caller decodes it
                // with getChordFromIntent and getIndexFromIntent.
                setResult(Activity.RESULT_OK, createIntent(this, selectedChord, intentIndex))
                finish()
            } else {
                FeaturesChecker.showPurchaseDialog(this)
            }
        }

        // Sets the modifier visibility for the starting library; updateLibrary repeats the same
        // pass on each library change.
        val supportedModifiers = GuitarCompanionApplication.vorbisSoundLibraries.library[chord.library]!!.modifiers
        Modifier.values().forEachIndexed { index, modifier ->
            if (supportedModifiers.contains(modifier)) {
                modifiersSelectAdapter?.show(index)
            } else {
                modifiersSelectAdapter?.hide(index)
            }
        }
    }

    /**
     * Receives the previous and new adapter positions from the libraries adapter, both mapped to
     * libraries by ordinal.
     */
    private fun updateLibrary(oldIndex: Int, newIndex: Int) {
        val oldLibrary = Library.values().getOrNull(oldIndex) ?: Library.Default
        val newLibrary = Library.values().getOrNull(newIndex) ?: Library.Default

        val supportedModifiers = GuitarCompanionApplication.vorbisSoundLibraries.library[newLibrary]!!.modifiers
        Modifier.values().forEachIndexed { index, modifier ->
            if (supportedModifiers.contains(modifier)) {
                modifiersSelectAdapter?.show(index)
            } else {
                modifiersSelectAdapter?.hide(index)
            }
        }

        // If the current modifier is hidden, the first supported one is selected; first() throws
        // if the library lists no modifiers.
        if (!supportedModifiers.contains(selectedChord.modifier)) {
            modifiersSelectAdapter?.selectedItemIndex = supportedModifiers.first().ordinal
        }

        // The old pattern must be read while the adapter still holds the old library's items and
        // index, so this has to run before items are replaced.
        val previousLibraryPatterns = GuitarCompanionApplication.vorbisSoundLibraries.library[oldLibrary]!!.patterns
        val prevPattern = previousLibraryPatterns.getOrNull(patternsSelectAdapter?.selectedItemIndex ?: -1)

        val newLibraryPatterns = GuitarCompanionApplication.vorbisSoundLibraries.library[newLibrary]!!.patterns
        patternsSelectAdapter?.items = newLibraryPatterns
        // Keeps the same pattern id when the new library has it; otherwise indexOfFirst returns -1
        // and max clamps it to 0, e.g. a pattern at index 2 that is missing in the new library
        // moves the selection to 0.
        patternsSelectAdapter?.selectedItemIndex = max(0, newLibraryPatterns.indexOfFirst { it.id == prevPattern?.id })
        binding.patternsRecyclerView.scrollToPosition(patternsSelectAdapter?.selectedItemIndex ?: -1)
    }

    /**
     * Progress is zero-based, so the label shows progress + 1 to match the repeats that
     * selectedChord builds.
     */
    private fun createRepeatsSeekBarChanged(): SeekBar.OnSeekBarChangeListener {
        return object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                binding.repeatsTextView.text = (progress + 1).toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}

        }
    }

    /**
     * Stops any running preview before creating a new player, so previews never overlap.
     */
    private fun playSelectedChord() {
        trackPlayer?.stop()
        // The player gets a single-chord list built from the current selection.
        trackPlayer = TrackPlayer(listOf(selectedChord), 60, 1f, false, 0, false, false)
        trackPlayer?.play()
    }

    /**
     * Stops the preview when the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        trackPlayer?.stop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the live selection, not the launch chord, so onCreate restores what the user last
        // picked.
        outState.putParcelable(INSTANCE_STATE_INTENT, createIntent(this, selectedChord, intentIndex))
    }

    /**
     * Shows library names as plain text sized to their content.
     */
    inner class LibrariesViewHolderCallback : SelectAdapter.ViewHolderCallback {

        override fun onCreateViewHolder(parent: ViewGroup) {}
        override fun onBindViewHolder(viewHolder: SelectAdapter.SelectViewHolder, data: Any) {
            val view = viewHolder.itemView.findViewById<TextView>(R.id.textView)
            view.layoutParams.width = LayoutParams.WRAP_CONTENT
            view.layoutParams.height = LayoutParams.WRAP_CONTENT
            view.visibility = View.VISIBLE
            // The size is set in pixels because getDimension already returns a pixel value.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.resources.getDimension(R.dimen.text_item_medium_text_size))
            view.text = data as String
        }

    }

    /**
     * Pattern rows show a PatternView that is added into the item's parent view when the holder is
     * created.
     */
    inner class PatternViewHolderCallback : SelectAdapter.ViewHolderCallback {

        /**
         * Set in onCreateViewHolder and drawn into by onBindViewHolder.
         */
        private var patternView: PatternView? = null

        override fun onCreateViewHolder(parent: ViewGroup) {
            val margin = parent.context.resources.getDimensionPixelSize(R.dimen.pattern_item_margin)
            patternView = PatternView(parent.context)
            patternView!!.setPadding(margin, margin, margin, margin)

            // Widens the item container so the pattern view can span the full row.
            parent.layoutParams.width = LayoutParams.MATCH_PARENT

            parent.addView(patternView!!, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        override fun onBindViewHolder(viewHolder: SelectAdapter.SelectViewHolder, data: Any) {
            // Items here are Pattern objects, because this adapter is built from the library's
            // pattern list.
            patternView?.setPattern(data as Pattern)
        }

    }

}
