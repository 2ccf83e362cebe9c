/*
 * Hands out decoded sounds for each note, modifier and fraction-type key, rotating through the raw
 * resource variants registered for that key. Each sound is decoded on first use and cached only
 * through a weak reference. addResourceVariant must register a key before getVorbisSound returns
 * anything other than null for it. The three per-key maps are filled together and kept
 * index-aligned.
 */
package ru.quanotro.guitarcompanion.player

import android.content.Context
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import ru.quanotro.guitarcompanion.model.FractionType
import ru.quanotro.guitarcompanion.model.Modifier
import ru.quanotro.guitarcompanion.model.Note
import ru.quanotro.guitarcompanion.model.Pattern
import java.lang.ref.WeakReference

abstract class VorbisSoundLibrary(val context: Context, @StringRes private val nameRes: Int) {

    data class Key(
        val note: Note,
        val modifier: Modifier,
        val fractionType: FractionType
    )

    protected val resourceIdsByKey = mutableMapOf<Key, MutableList<Int>>()
    private val vorbisSoundsByKey = mutableMapOf<Key, MutableList<WeakReference<VorbisSound>>>()
    protected val counterByKey = mutableMapOf<Key, Int>()

    val name: String
        get() = context.getString(nameRes)
    var patterns = listOf<Pattern>()
        protected set

    abstract val modifiers: Set<Modifier>

    fun getVorbisSound(note: Note, modifier: Modifier, type: FractionType): VorbisSound? {
        val key = Key(note, modifier, type)
        val idList = resourceIdsByKey[key] ?: return null
        val counter = counterByKey[key]!!
        // Round-robin: with three variants, successive calls use indices 0, 1, 2, 0, and so on.
        counterByKey[key] = if (counter + 1 < idList.size) counter + 1 else 0
        // If the collector has cleared the cached sound, it is decoded again from the same
        // resource and re-cached in its slot.
        return vorbisSoundsByKey[key]!![counter].get() ?: run {
            val resId = idList[counter]
            VorbisSound(context, resId).also {
                vorbisSoundsByKey[key]!![counter] = WeakReference(it)
            }
        }
    }

    fun addResourceVariant(key: Key, @RawRes resId: Int) {
        if (!resourceIdsByKey.containsKey(key)) {
            resourceIdsByKey[key] = mutableListOf()
            vorbisSoundsByKey[key] = mutableListOf()
            counterByKey[key] = 0
        }
        resourceIdsByKey[key]!!.add(resId)
        // The empty reference keeps the cache list the same length as the id list, so an index
        // into one is valid in the other.
        vorbisSoundsByKey[key]!!.add(WeakReference(null))
    }

}
