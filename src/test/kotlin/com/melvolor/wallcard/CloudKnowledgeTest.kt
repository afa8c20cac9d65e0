/*
 * Exercises CloudKnowledgeManager against a local server. It covers the first batch after a
 * category is chosen, prefetching near the end of the list, appending a later page, a reset while
 * a prefetch is in flight, an unreadable cache, and failures that must leave the cache alone.
 * Every test starts with a stored licence and the subject "hebei". sync turns the manager's
 * callback into a pair it can return, and cachedIds reads the ids that KnowledgeRepo loads.
 */
package com.melvolor.wallcard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.Socket

class CloudKnowledgeTest : AppTest() {
    /**
     * The subject and category are joined by '|'. The category dialog lists them joined by " · ".
     */
    private val category = "马克思主义基本原理|唯物论"

    @Before
    fun licensed() {
        storeLicence()
        SubjectManager.select(app, "hebei")
    }

    private fun sync(reset: Boolean = false, force: Boolean = false): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        CloudKnowledgeManager.syncCurrentAsync(app, reset, force) { ok, message -> result = ok to message }
        waitUntil { result != null }
        return result!!
    }

    private fun cachedIds() = KnowledgeRepo.load(app).map { it.id }

    /**
     * Calls the manager's private key builders by reflection. The test can then write the same
     * preference keys that the manager reads.
     */
    private fun stateKey(name: String): String = CloudKnowledgeManager::class.java
        .getDeclaredMethod(name, String::class.java, String::class.java).apply { isAccessible = true }
        .invoke(CloudKnowledgeManager, "hebei", category) as String

    @Test
    fun categoryChoiceLoadsTheFirstBatchIntoTheCache() = startServer().use {
        val main = start(MainActivity::class.java)
        main.click(R.id.btnCategory)
        choose("马克思主义基本原理 · 唯物论")
        waitUntil { main.text(R.id.tvStatus) == "已安全加载2条知识点" }
        assertTrue(KnowledgeRepo.hasCloudCache(app, "hebei", category))
        assertEquals("已掌握 0 条 · 待背 2 条", main.text(R.id.tvProgress))
        assertEquals(listOf(1, 2), cachedIds())
    }

    @Test
    fun nearTheEndTheNextBatchIsPrefetched() = startServer().use {
        CategoryManager.select(app, category)
        assertEquals(true to "已安全加载2条知识点", sync(reset = true))
        // A second sync that is neither reset nor forced is answered from the local cache.
        assertEquals(true to "已加载本机缓存知识点", sync())
        // Asking for the next card near the end of the cached list fetches batch 2 and appends it.
        KnowledgeRepo.nextIndex(app)
        waitUntil { cachedIds() == listOf(1, 2, 3) }
        // Once batch 2 has been appended, a forced sync reports that the whole category is loaded.
        assertEquals(true to "当前类目知识点已全部加载", sync(force = true))
    }

    @Test
    fun laterPageOfTheFirstBatchIsAppended() = startServer().use {
        CategoryManager.select(app, category)
        assertEquals(true to "已安全加载2条知识点", sync(reset = true))
        // As if the first batch had a second page, from its second point on.
        app.getSharedPreferences("cloud_knowledge_state", 0).edit()
            .putInt(stateKey("batchStateKey"), 0).putInt(stateKey("offsetStateKey"), 1).commit()
        // The forced sync fetches one point from offset 1. The cache still holds ids 1 and 2 once
        // each, so the appended page adds no second copy.
        assertEquals(true to "已安全加载1条知识点", sync(force = true))
        assertEquals(listOf(1, 2), cachedIds())
    }

    @Test
    fun resetDuringAPrefetchLoadsTheFirstBatchAfterIt() = startServer().use { server ->
        CategoryManager.select(app, category)
        assertEquals(true to "已安全加载2条知识点", sync(reset = true))
        // A request whose body has not all arrived holds the stand-in, so the prefetch waits.
        val port = server.endpoint.substringAfterLast(':').substringBefore('/').toInt()
        Socket("127.0.0.1", port).use { held ->
            held.getOutputStream().write("POST /api HTTP/1.1\r\nHost: x\r\nContent-Length: 2\r\n\r\n{".toByteArray())
            // The pause lets the server accept the partial request before the prefetch is queued
            // behind it.
            Thread.sleep(200)
            CloudKnowledgeManager.prefetchNextAsync(app)
            var result: Pair<Boolean, String>? = null
            CloudKnowledgeManager.syncCurrentAsync(app, reset = true) { ok, message -> result = ok to message }
            // Sends the body's second byte, which completes the held request so the queued work
            // can go on.
            held.getOutputStream().write("}".toByteArray())
            waitUntil { result != null }
            assertEquals(true to "已安全加载2条知识点", result)
        }
        assertEquals(listOf(1, 2), cachedIds())
    }

    @Test
    fun unreadableCacheFallsBackToTheBuiltInPoints() {
        CategoryManager.select(app, category)
        // An empty cache file under the manager's name cannot be read, so the built-in ids 1 to 3
        // are loaded instead.
        app.filesDir.resolve(CloudKnowledgeManager.cacheFileName("hebei", category)).writeText("")
        assertEquals(listOf(1, 2, 3), cachedIds())
    }

    @Test
    fun failuresKeepTheCache() {
        CategoryManager.select(app, category)
        assertEquals(true to "已安全加载2条知识点", startServer().use { sync(reset = true) })
        // With the server closed, the forced sync fails with the network message.
        assertEquals(false to "网络异常，继续使用已缓存知识点", sync(force = true))
        assertEquals(listOf(1, 2), cachedIds())
        // The server's own refusal (a category it does not know) is reported as unavailable content.
        startServer().use {
            CategoryManager.select(app, "no such category")
            assertEquals(false to "云端知识点暂时不可用", sync(reset = true))
        }
        CategoryManager.select(app, category)
        assertEquals(listOf(1, 2), cachedIds())
    }

    @Test
    fun syncNeedsLicenceAndCategory() {
        // The licence is present but no category has been chosen yet.
        assertEquals(false to "请先选择一个知识类目", sync())
        ActivationManager.clear(app)
        // Without a licence the sync fails; its message is not checked.
        assertFalse(sync().first)
    }
}
