/*
 * Supplies the knowledge points for the current subject and category, and keeps study progress per
 * subject in shared preferences. loadAll reads a downloaded cloud file if one exists, otherwise
 * the bundled asset filtered by category, and keeps the result in an in-memory map keyed
 * "subject|category". saveCloudBatch and clearCloudCache change the file and the map together, so
 * the two stay in step. The navigation methods and masteredCount all get their list through load,
 * so they index the same order of points. When DATASET_VERSION differs from the stored version,
 * the first load erases saved progress for every subject.
 */
package com.melvolor.wallcard

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException

object KnowledgeRepo {
    private const val PREFS_NAME = "wallcard_state"
    private const val KEY_DATASET_VERSION = "dataset_version"
    private const val KEY_CARD_INDEX = "card_index"
    private const val KEY_CURRENT_CARD_ID = "current_card_id"
    private const val KEY_MASTERED_IDS = "mastered_ids"
    /**
     * Compared with the stored version on each loadAll; any other stored value, including the
     * default 0 on first run, clears progress in migrateDatasetIfNeeded.
     */
    private const val DATASET_VERSION = 12

    /** 按 subject|category 缓存的题目列表 */
    private val cache: MutableMap<String, List<KnowledgePoint>> = mutableMapOf()

    /** 仅内置 assets，返回全题库 */
    fun localSubjectAll(ctx: Context): List<KnowledgePoint> {
        // Reads the current subject's whole asset, with no category filter and no caching; a
        // missing asset parses as an empty list.
        val subject = SubjectManager.current(ctx)
        val json = try {
            ctx.assets.open(subject.asset).bufferedReader().use { it.readText() }
        } catch (_: IOException) {
            "[]"
        }
        return Gson().fromJson(json, object : TypeToken<List<KnowledgePoint>>() {}.type)
    }

    /** 随机推题：优先云端缓存；否则内置 assets，按当前 category 过滤；结果按 subject|category 缓存 */
    fun loadAll(ctx: Context): List<KnowledgePoint> {
        // Runs first on every load, so progress saved under an older dataset version is gone
        // before any index is read against the list.
        migrateDatasetIfNeeded(ctx)
        val subject = SubjectManager.current(ctx)
        val category = CategoryManager.currentKey(ctx)
        val cacheKey = "${subject.id}|$category"
        // On a hit the stored list is returned as is; the file and assets are read only on a miss.
        synchronized(cache) { cache[cacheKey] }?.let { return it }

        // The cloud file name is built from subject and category, so the file already holds only
        // that category and is not filtered below.
        val cloudFile = ctx.filesDir.resolve(CloudKnowledgeManager.cacheFileName(subject.id, category))
        val fromCloud = cloudFile.isFile
        val json = if (fromCloud) {
            cloudFile.readText(Charsets.UTF_8)
        } else {
            try {
                ctx.assets.open(subject.asset).bufferedReader().use { it.readText() }
            } catch (_: IOException) {
                "[]"
            }
        }
        // An empty or unreadable cloud file gives null here; the subject's assets for the category
        // are then used, and not cached, so the next load tries the file again.
        var list: List<KnowledgePoint> = runCatching {
            Gson().fromJson<List<KnowledgePoint>?>(json, object : TypeToken<List<KnowledgePoint>>() {}.type)
        }.getOrNull() ?: return localSubjectAll(ctx).filter { category == CategoryManager.ALL || CategoryManager.keyOf(it) == category }
        // Assets hold the whole subject, so they are narrowed to the category unless it is ALL.
        if (!fromCloud && category != CategoryManager.ALL) {
            list = list.filter { CategoryManager.keyOf(it) == category }
        }
        synchronized(cache) { cache[cacheKey] = list }
        return list
    }

    fun load(ctx: Context): List<KnowledgePoint> = loadAll(ctx)

    @Throws(IOException::class)
    fun saveCloudBatch(
        ctx: Context,
        subject: String,
        category: String,
        points: List<KnowledgePoint>,
        append: Boolean = false
    ) {
        val file = ctx.filesDir.resolve(CloudKnowledgeManager.cacheFileName(subject, category))
        val existing = if (append && file.isFile) {
            runCatching {
                Gson().fromJson<List<KnowledgePoint>?>(
                    file.readText(Charsets.UTF_8),
                    object : TypeToken<List<KnowledgePoint>>() {}.type
                )
            }.getOrNull() ?: emptyList()
        } else {
            emptyList()
        }
        // distinctBy keeps the first occurrence, so on append an existing point wins over a new
        // one with the same id. If the old file is empty or fails to parse, it is treated as empty
        // and overwritten.
        val merged = (existing + points).distinctBy { it.id }
        // The whole merged list replaces the file's contents.
        file.writeText(Gson().toJson(merged), Charsets.UTF_8)
        // Uses the same "subject|category" form loadAll builds, so the next load returns the
        // merged list without rereading the file.
        val cacheKey = "$subject|$category"
        synchronized(cache) { cache[cacheKey] = merged }
    }

    /**
     * Checks only that the file exists, not that it parses.
     */
    fun hasCloudCache(ctx: Context, subject: String, category: String): Boolean =
        ctx.filesDir.resolve(CloudKnowledgeManager.cacheFileName(subject, category)).isFile

    /**
     * Removing both the file and the map entry makes the next loadAll fall back to the bundled
     * assets for that category.
     */
    fun clearCloudCache(ctx: Context, subject: String, category: String) {
        ctx.filesDir.resolve(CloudKnowledgeManager.cacheFileName(subject, category)).delete()
        synchronized(cache) { cache.remove("$subject|$category") }
    }

    /**
     * 取下一题全局 index。优先按顺序从当前进度往下找未掌握的题。
     * 全部掌握返回 -1。
     */
    fun nextIndex(ctx: Context): Int {
        val p = prefs(ctx)
        val all = load(ctx)
        if (all.isEmpty()) return -1
        val mastered = masteredIds(ctx)
        // The stored value is the position after the last card shown; coerceIn clamps it if the
        // list has shrunk, e.g. stored 12 with 10 points becomes 9.
        var idx = p.getInt(stateKey(KEY_CARD_INDEX, ctx), 0).coerceIn(all.indices)

        // Visits each position once, wrapping past the end, and skips mastered ids.
        for (offset in all.indices) {
            val candidate = all[(idx + offset) % all.size]
            if (candidate.id !in mastered) {
                p.edit().putInt(stateKey(KEY_CARD_INDEX, ctx), (idx + offset + 1) % all.size)
                    .apply()
                // Prefetch starts when the saved next position lands in the last three slots: with
                // 10 points, showing index 6 stores 7 and triggers it, while showing index 9 wraps
                // the stored value to 0 and does not.
                if ((idx + offset + 1) % all.size >= all.size - 3) {
                    CloudKnowledgeManager.prefetchNextAsync(ctx)
                }
                return all.indexOf(candidate)
            }
        }
        // Reached only when every point in the list is mastered.
        return -1
    }

    fun setCurrentCard(ctx: Context, pointId: Int) {
        val all = load(ctx)
        val index = all.indexOfFirst { it.id == pointId }
        prefs(ctx).edit().apply {
            putInt(stateKey(KEY_CURRENT_CARD_ID, ctx), pointId)
            // Saving index + 1 makes the next nextIndex call start just after this card; an id not
            // in the list still becomes current but leaves the index unchanged.
            if (index >= 0) {
                putInt(stateKey(KEY_CARD_INDEX, ctx), (index + 1) % all.size)
            }
            apply()
        }
    }

    fun previousPoint(ctx: Context): KnowledgePoint? {
        val all = load(ctx)
        if (all.isEmpty()) return null
        val mastered = masteredIds(ctx)
        val currentId = prefs(ctx).getInt(stateKey(KEY_CURRENT_CARD_ID, ctx), -1)
        // If the current id is not found, the search starts from 0, so the first candidate is the
        // last point.
        val currentIndex = all.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: 0
        // Offsets run up to all.size, so the current card itself is checked last and is returned
        // if it is the only unmastered one.
        for (offset in 1..all.size) {
            val candidateIndex = floorMod(currentIndex - offset, all.size)
            val candidate = all[candidateIndex]
            if (candidate.id !in mastered) {
                setCurrentCard(ctx, candidate.id)
                return candidate
            }
        }
        return null
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so this wraps negatives: value -1, mod 5 gives
     * ((-1 % 5) + 5) % 5 = 4.
     */
    private fun floorMod(value: Int, mod: Int): Int = ((value % mod) + mod) % mod

    fun currentPoint(ctx: Context): KnowledgePoint? {
        val id = prefs(ctx).getInt(stateKey(KEY_CURRENT_CARD_ID, ctx), -1)
        // Returns null when the saved id matches no point in the list loaded now.
        return load(ctx).firstOrNull { it.id == id }
    }

    fun markCurrentMastered(ctx: Context): KnowledgePoint? {
        val point = currentPoint(ctx) ?: return null
        val set = masteredIds(ctx).toMutableSet()
        set.add(point.id)
        prefs(ctx).edit().putStringSet(
            stateKey(KEY_MASTERED_IDS, ctx),
            set.map { it.toString() }.toSet()
        ).apply()
        return point
    }

    fun setMastered(ctx: Context, pointId: Int, mastered: Boolean) {
        val set = masteredIds(ctx).toMutableSet()
        // Adding an id already present or removing an absent one just writes back the same set.
        if (mastered) set.add(pointId) else set.remove(pointId)
        prefs(ctx).edit().putStringSet(
            stateKey(KEY_MASTERED_IDS, ctx),
            set.map { it.toString() }.toSet()
        ).apply()
    }

    /**
     * SharedPreferences stores string sets rather than int sets, so ids are saved as strings, and
     * entries that do not parse as Int are dropped on read.
     */
    fun masteredIds(ctx: Context): Set<Int> =
        prefs(ctx).getStringSet(stateKey(KEY_MASTERED_IDS, ctx), emptySet())
            .orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .toSet()

    fun masteredCount(ctx: Context): Int {
        // Mastery is kept per subject, not per category, so only mastered ids found in the current
        // list are counted.
        val ids = load(ctx).map { it.id }.toSet()
        return masteredIds(ctx).count { it in ids }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The subject suffix keeps index, current card and mastery separate for each subject; the
     * dataset version key has no suffix.
     */
    private fun stateKey(base: String, ctx: Context): String =
        "${base}_${SubjectManager.current(ctx).id}"

    private fun migrateDatasetIfNeeded(ctx: Context) {
        val p = prefs(ctx)
        if (p.getInt(KEY_DATASET_VERSION, 0) == DATASET_VERSION) return
        val editor = p.edit()
        // Matching by prefix removes these keys for all subjects at once.
        p.all.keys.filter {
            it.startsWith(KEY_CARD_INDEX) ||
                it.startsWith(KEY_CURRENT_CARD_ID) ||
                it.startsWith(KEY_MASTERED_IDS)
        }.forEach { editor.remove(it) }
        editor.putInt(KEY_DATASET_VERSION, DATASET_VERSION).apply()
    }

    fun total(ctx: Context): Int = load(ctx).size
}
