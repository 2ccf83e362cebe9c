/*
 * One chosen chord; as a data class it compares by fields, which the intent round-trip tests rely
 * on.
 */
package ru.quanotro.guitarcompanion.model

import ru.quanotro.guitarcompanion.Library

data class Chord(
    val note: Note,
    val pattern: Pattern,
    val repeats: Int,
    val modifier: Modifier,
    val library: Library
)
