/*
 * Names the sample libraries; Default is the only one, backed by DefaultVorbisSoundLibrary.
 */
package ru.quanotro.guitarcompanion

/**
 * The sample libraries. Stored by ordinal in ChordActivity's intents.
 */
enum class Library {
    Default
}
