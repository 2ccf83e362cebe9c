/*
 * Maps each Library key to its sample library, built once from the given Context at construction.
 */
package ru.quanotro.guitarcompanion.player

import android.content.Context
import ru.quanotro.guitarcompanion.Library

/**
 * The sample library of each Library.
 */
class VorbisSoundLibraries(context: Context) {
    /**
     * Holds only the Default entry, so a lookup with any other key returns null.
     */
    val library: Map<Library, VorbisSoundLibrary> = mapOf(
        Library.Default to DefaultVorbisSoundLibrary(context)
    )
}
