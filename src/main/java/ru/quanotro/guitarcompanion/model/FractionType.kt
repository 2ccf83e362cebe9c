/*
 * Kinds of stroke a fraction holds; TrackPlayer also uses Drumsticks as the metronome sound.
 */
package ru.quanotro.guitarcompanion.model

/**
 * The stroke played in one fraction. Empty has no sample, so its fraction is a silent slot.
 */
enum class FractionType {
    Down, Up, MutedDown, MutedUp, Drumsticks, Empty
}
