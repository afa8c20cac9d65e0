/*
 * Loads knowledge points for the current subject and category from the server in batches, caches
 * them through KnowledgeRepo, and keeps the resume position in shared preferences.
 * syncCurrentAsync first checks activation and category selection, then chooses between a reset, a
 * cache hit or an already-complete category. It then posts one request on the worker thread and
 * stores the next batch index, the point offset and a completion flag. These state keys and the
 * cache file name are all built from the subject plus a hashed category, so each subject and
 * category pair resumes on its own.
 */
package com.melvolor.wallcard

import android.content.Context
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object CloudKnowledgeManager {
    private const val PREFS = "cloud_knowledge_state"
    private const val INITIAL_LOAD_SIZE = 50
    /**
     * A single worker thread runs one request at a time; `syncing` rejects overlapping calls other
     * than a reset.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val syncing = AtomicBoolean(false)

    /**
     * Early exits invoke the callback right away on the calling thread. Fetched results invoke it
     * on the worker thread, so callers that touch views must post back to the main thread.
     */
    fun syncCurrentAsync(ctx: Context, reset: Boolean = false, force: Boolean = false, callback: (Boolean, String) -> Unit = { _, _ -> }) {
        val appCtx = ctx.applicationContext
        if (!ActivationManager.isActivated(appCtx)) return callback(false, "请先输入有效激活码")
        val subjectId = SubjectManager.current(appCtx).id
        val categoryKey = CategoryManager.currentKey(appCtx)
        if (categoryKey == CategoryManager.ALL) return callback(false, "请先选择一个知识类目")
        val batchKey = batchStateKey(subjectId, categoryKey)
        val offsetKey = offsetStateKey(subjectId, categoryKey)
        val completeKey = completeStateKey(subjectId, categoryKey)
        val state = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (reset) {
            // apply() updates the in-memory preferences at once, so the reads below already see
            // batch 0 and offset 0 for this reset.
            state.edit().putInt(batchKey, 0).putInt(offsetKey, 0).putBoolean(completeKey, false).apply()
            KnowledgeRepo.clearCloudCache(appCtx, subjectId, categoryKey)
        } else if (!force && KnowledgeRepo.hasCloudCache(appCtx, subjectId, categoryKey)) {
            // Without force, any existing cache ends the call with success and no network request.
            return callback(true, "已加载本机缓存知识点")
        } else if (force && state.getBoolean(completeKey, false)) {
            // A forced call stops here once a previous response marked the category complete.
            return callback(true, "当前类目知识点已全部加载")
        }
        // While another sync is in flight this call returns without invoking the callback, except a
        // reset: it waits its turn on the worker, so its first batch lands after the running sync.
        if (!syncing.compareAndSet(false, true) && !reset) return
        val totalBatches = CloudCatalog.batches(appCtx)
        // A stored index beyond the catalog is clamped, e.g. a stored 7 with 5 batches requests
        // batch 4.
        val preferredBatch = state.getInt(batchKey, 0).coerceIn(0, totalBatches - 1)
        // A negative stored offset is sent as 0.
        val preferredOffset = state.getInt(offsetKey, 0).coerceAtLeast(0)
        executor.execute {
            val result = try {
                val request = JSONObject()
                    .put("action", "knowledgeBatch")
                    .put("subject", subjectId)
                    .put("categoryKey", categoryKey)
                    .put("batchIndex", preferredBatch)
                    .put("pointOffset", preferredOffset)
                    .put("limit", INITIAL_LOAD_SIZE)
                val resp = UserManager.post(ActivationManager.addLicense(request, appCtx))
                // Only the two license errors and the rate limit get specific messages. Any other
                // error, or a missing one, gets the generic unavailable text.
                if (!resp.optBoolean("ok")) {
                    false to when (resp.optString("error")) {
                        "LICENSE_EXPIRED", "LICENSE_MISMATCH" -> "授权已失效，请重新验证"
                        "CONTENT_RATE_LIMIT" -> "今日知识点读取次数已达安全上限"
                        else -> "云端知识点暂时不可用"
                    }
                } else {
                    val batch = resp.getJSONObject("batch")
                    val points = Gson().fromJson(batch.getJSONArray("points").toString(), Array<KnowledgePoint>::class.java).toList()
                    // The last argument is true only when not resetting and past the start of batch 0.
                    KnowledgeRepo.saveCloudBatch(appCtx, subjectId, categoryKey, points, !reset && (preferredBatch > 0 || preferredOffset > 0))
                    // When the server omits these fields, the next batch defaults to the current
                    // one plus 1, the offset to 0, and hasMore to whether that batch exists. For
                    // example, batch 2 of 3 gives next 3 and hasMore false, so the stored index is
                    // clamped to 2 and the category is marked complete.
                    val nextBatch = batch.optInt("nextBatchIndex", preferredBatch + 1)
                    val nextOffset = batch.optInt("nextPointOffset", 0)
                    val hasMore = batch.optBoolean("hasMore", nextBatch < totalBatches)
                    state.edit()
                        .putInt(batchKey, nextBatch.coerceIn(0, totalBatches - 1))
                        .putInt(offsetKey, nextOffset)
                        .putBoolean(completeKey, !hasMore)
                        .apply()
                    true to "已安全加载${points.size}条知识点"
                }
            } catch (_: Throwable) {
                // Any exception, including a malformed response, leaves the stored position
                // unchanged, so the next call retries the same batch and offset.
                false to "网络异常，继续使用已缓存知识点"
            }
            // The flag is cleared before the callback, so a callback can start another sync
            // without being ignored.
            syncing.set(false)
            callback(result.first, result.second)
        }
    }

    fun prefetchNextAsync(ctx: Context) {
        // The forced call skips the cache check and fetches from the stored position until the
        // category is marked complete.
        syncCurrentAsync(ctx, force = true)
    }

    fun cacheFileName(subject: String, category: String): String {
        // Only the first 16 hex characters of the category hash are used, so arbitrary category
        // text never appears in the file name.
        return "knowledge_${subject}_${sha256(category).take(16)}.json"
    }

    private fun batchStateKey(subject: String, category: String): String {
        return "batch_${subject}_${sha256(category).take(16)}"
    }

    private fun completeStateKey(subject: String, category: String): String {
        return "complete_${subject}_${sha256(category).take(16)}"
    }

    private fun offsetStateKey(subject: String, category: String): String {
        return "offset_${subject}_${sha256(category).take(16)}"
    }

    private fun sha256(value: String): String {
        // Produces 64 lowercase hex characters, two for each digest byte.
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
