package ru.quanotro.guitarcompanion.ui.view

import android.content.Context
import ru.quanotro.guitarcompanion.GuitarCompanionApplication
import ru.quanotro.guitarcompanion.Library
import ru.quanotro.guitarcompanion.model.Chord
import ru.quanotro.guitarcompanion.model.Modifier
import ru.quanotro.guitarcompanion.model.Note
import ru.quanotro.guitarcompanion.model.Pattern

/**
 * Shows a strum pattern as the waveform of A major from the default library at 60 bpm.
 */
class PatternView(context: Context) : VorbisSoundView(context) {

    init {
        minimumHeight = (48 * resources.displayMetrics.density).toInt()
        bpm = 60
        vorbisSoundLibrary = GuitarCompanionApplication.vorbisSoundLibraries.library[Library.Default]
    }

    fun setPattern(pattern: Pattern) {
        chord = Chord(Note.A, pattern, 1, Modifier.Major, Library.Default)
    }
}
