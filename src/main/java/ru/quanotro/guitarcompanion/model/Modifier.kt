/*
 * Chord qualities; getName gives the short label the lists show, e.g. M for Major and m for Minor.
 */
package ru.quanotro.guitarcompanion.model

enum class Modifier {
    Major, Minor, Seventh;

    companion object {
        fun getName(modifier: Modifier): String = when (modifier) {
            Major -> "M"
            Minor -> "m"
            Seventh -> "7"
        }
    }
}
