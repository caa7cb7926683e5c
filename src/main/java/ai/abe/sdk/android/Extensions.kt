/*
 * Kotlin helpers: blank-string fallbacks, Gson enum adapter registration, draining collections and
 * Android resource lookups with fallback IDs.
 */
package ai.abe.sdk.android

import ai.abe.sdk.android.model.EnumTypeAdapter

import android.content.Context

import com.google.gson.GsonBuilder

import java.util.function.Consumer

fun String?.fallbackIfNullOrBlank(fallback: String): String {
    return when{
        this == null -> fallback
        this.isBlank() -> fallback
        else -> this
    }
}

internal inline fun <reified E: Enum<E>> GsonBuilder.registerEnumTypeAdapter(jClass: Class<E>): GsonBuilder{
    return registerTypeAdapter(jClass, EnumTypeAdapter(jClass))
}

/**
 * Each element is removed through the iterator right after the block sees it, so the collection
 * ends empty and must support iterator removal.
 */
internal fun <E> MutableCollection<E>.consumeAll(block: Consumer<in E>){
    val iterator = iterator()
    while (iterator.hasNext()){
        block.accept(iterator.next())
        iterator.remove()
    }
}

fun Context.getIdOr(name: String, defType : String, fallbackId: Int) : Int{
    // getIdentifier returns 0 when no resource matches, so a missing name yields fallbackId.
    val id = resources.getIdentifier(name, defType, packageName)
    return if (id == 0) fallbackId else id
}

fun Context.getDrawableIdOr(name: String, fallbackId: Int): Int{
    return getIdOr(name, "drawable", fallbackId)
}
