/*
 * The tests treat ordinals as list positions; getName turns Cdi into C# and leaves natural notes
 * as they are.
 */
package ru.quanotro.guitarcompanion.model

/**
 * The 12 notes from A. "di" (diez) marks a sharp.
 */
enum class Note {
    A, Adi, B, C, Cdi, D, Ddi, E, F, Fdi, G, Gdi;

    companion object {
        fun getName(note: Note): String = note.name.replace("di", "#")
    }
}
