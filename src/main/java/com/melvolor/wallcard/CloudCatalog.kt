/*
 * Parses the knowledge manifest from assets once, caches it, and answers lookups for the current
 * subject and category. The subject comes from SubjectManager and the category key from
 * CategoryManager. When ALL is selected, total, visibleIds and batches read subject-wide values;
 * otherwise they read the selected category's values.
 */
package com.melvolor.wallcard

import android.content.Context
import com.google.gson.Gson

object CloudCatalog {
    @Volatile private var cached: CloudManifest? = null

    fun manifest(ctx: Context): CloudManifest {
        cached?.let { return it }
        // The volatile read above skips the lock once the manifest is cached. The second check
        // here stops two threads from both parsing the file.
        return synchronized(this) {
            cached ?: ctx.assets.open("knowledge_manifest.json")
                .bufferedReader()
                .use { Gson().fromJson(it, CloudManifest::class.java) }
                .also { cached = it }
        }
    }

    fun subject(ctx: Context, id: String = SubjectManager.current(ctx).id): CloudSubject? =
        manifest(ctx).subjects.firstOrNull { it.id == id }

    fun categories(ctx: Context): List<StudyCategory> =
        subject(ctx)?.categories.orEmpty().map { StudyCategory(it.key, it.label) }

    fun categoryLabel(ctx: Context, key: String): String? =
        subject(ctx)?.categories?.firstOrNull { it.key == key }?.label

    fun category(ctx: Context, key: String = CategoryManager.currentKey(ctx)): CloudCategory? =
        subject(ctx)?.categories?.firstOrNull { it.key == key }

    fun total(ctx: Context): Int =
        if (CategoryManager.currentKey(ctx) == CategoryManager.ALL) subject(ctx)?.count ?: 0
        else category(ctx)?.count ?: 0

    fun visibleIds(ctx: Context): Set<Int> =
        (if (CategoryManager.currentKey(ctx) == CategoryManager.ALL) subject(ctx)?.ids
        else category(ctx)?.ids).orEmpty().toSet()

    /**
     * A missing subject or category counts as one batch, and stored values below one are raised to
     * one.
     */
    fun batches(ctx: Context): Int =
        (if (CategoryManager.currentKey(ctx) == CategoryManager.ALL) subject(ctx)?.batches ?: 1
        else category(ctx)?.batches ?: 1).coerceAtLeast(1)
}
