package com.zalvalor.eguide.utils

import android.graphics.Bitmap
import android.util.LruCache
import com.android.volley.toolbox.ImageLoader

/**
 * Volley ImageCache implementation that uses an in-memory LRU cache, which
 * will automatically evict less-recently used images caching when the memory
 * limit is reached.
 */
class LruImageCache : ImageLoader.ImageCache {

    /**
     * Share of the heap given to bitmaps; 0.3 of a 256 MiB max heap yields about 76.8 MiB.
     */
    val MAX_MEMORY_CONSUMPTION = 0.3f

    /**
     * Initialised after MAX_MEMORY_CONSUMPTION, which getRecommendedCacheSize reads, so keep that
     * property declared first.
     */
    internal val cache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(getRecommendedCacheSize()) {
        // Entries are measured in bytes so the cache limit matches the memory budget
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    override fun getBitmap(url: String): Bitmap? = cache.get(url)

    override fun putBitmap(url: String, bitmap: Bitmap) {
        cache.put(url, bitmap)
    }

    fun getRecommendedCacheSize(): Int {
        // Clamped to Int because LruCache sizes are Int; larger heaps count as about 2 GiB.
        val maxMemoryInBytes = Runtime.getRuntime().maxMemory().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

        if (maxMemoryInBytes <= 0) {
            throw OutOfMemoryError("Max memory is less than 0: $maxMemoryInBytes")
        }

        return (maxMemoryInBytes * MAX_MEMORY_CONSUMPTION).toInt()
    }

}
