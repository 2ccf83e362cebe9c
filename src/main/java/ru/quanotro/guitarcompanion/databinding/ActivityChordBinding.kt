/*
 * Looks up the chord screen's views once after inflating activity_chord, so code reads them as
 * fields. The note, modifier and library lists come in pairs and are nullable because each layout
 * variant holds only one list of each pair. The other five views are non-null and must exist in
 * both variants.
 */
package ru.quanotro.guitarcompanion.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.quanotro.guitarcompanion.R

/**
 * The view binding of layout/activity_chord.xml (horizontal lists) and
 * layout-land/activity_chord.xml (vertical lists); the lists that one variant lacks are null.
 */
class ActivityChordBinding private constructor(val root: View) {

    /**
     * findViewById gives null when this id is absent from the inflated variant, so exactly one of
     * each pair is set.
     */
    val notesHorizontalRecyclerView: RecyclerView? = root.findViewById(R.id.notesHorizontalRecyclerView)
    val notesVerticalRecyclerView: RecyclerView? = root.findViewById(R.id.notesVerticalRecyclerView)
    val modifiersHorizontalRecyclerView: RecyclerView? = root.findViewById(R.id.modifiersHorizontalRecyclerView)
    val modifiersVerticalRecyclerView: RecyclerView? = root.findViewById(R.id.modifiersVerticalRecyclerView)
    val librariesHorizontalRecyclerView: RecyclerView? = root.findViewById(R.id.librariesHorizontalRecyclerView)
    val librariesVerticalRecyclerView: RecyclerView? = root.findViewById(R.id.librariesVerticalRecyclerView)
    /**
     * Declared non-null, so a variant without one of these ids throws a NullPointerException as
     * the binding is built.
     */
    val patternsRecyclerView: RecyclerView = root.findViewById(R.id.patternsRecyclerView)
    val repeatsSeekBar: SeekBar = root.findViewById(R.id.repeatsSeekBar)
    val repeatsTextView: TextView = root.findViewById(R.id.repeatsTextView)
    val playImageButton: ImageButton = root.findViewById(R.id.playImageButton)
    val acceptButton: Button = root.findViewById(R.id.acceptButton)

    companion object {
        // Inflates with no parent and without attaching, so root has no container layout params
        // until it is added to one.
        fun inflate(inflater: LayoutInflater): ActivityChordBinding =
            ActivityChordBinding(inflater.inflate(R.layout.activity_chord, null, false))
    }
}
