/*
 * Stand-in for the WallCard server (UserManager's endpoint), which no machine here can reach. It
 * listens on 127.0.0.1 and answers UserManager's JSON POSTs by their "action":
 * - activate, verifyActivationCode, check: the licence side, which always refuses. It makes and
 *   accepts no key.
 * - knowledgeBatch: serves a category's points from the app's own knowledge files and manifest
 *   (src/main/assets), cut into batches of the manifest's chunkSize.
 * - marketingMessages: the messages in stubs/marketing_messages.json.
 * Tests and the start command run it in-process and point the app at it through the
 * "wallcard.endpoint" system property.
 */
package com.melvolor.wallcard.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class WallCardServerStub(
    private val assets: File = File("src/main/assets"),
    private val messages: File = File("stubs/marketing_messages.json"),
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The address to set as the "wallcard.endpoint" system property. */
    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/api"

    init {
        server.createContext("/api") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader(Charsets.UTF_8).readText())
            val answer = answer(request)
            val body = answer.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (answer.optBoolean("ok")) 200 else 400, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun answer(request: JSONObject): JSONObject = when (request.optString("action")) {
        "activate", "verifyActivationCode" -> refusal("INVALID_CODE")
        "check" -> refusal("LICENSE_MISMATCH")
        "knowledgeBatch" -> knowledgeBatch(request)
        "marketingMessages" -> JSONObject().put("ok", true).put("messages", JSONArray(messages.readText()))
        else -> refusal("UNKNOWN_ACTION")
    }

    private fun refusal(error: String) = JSONObject().put("ok", false).put("error", error)

    /**
     * The category's ids in manifest order are cut into batches of chunkSize; a request reads up
     * to limit points of batch batchIndex from pointOffset on, and is told where the next read
     * starts.
     */
    private fun knowledgeBatch(request: JSONObject): JSONObject {
        val manifest = JSONObject(File(assets, "knowledge_manifest.json").readText())
        val subjectId = request.optString("subject")
        val subject = manifest.getJSONArray("subjects").objects().firstOrNull { it.getString("id") == subjectId }
            ?: return refusal("UNKNOWN_SUBJECT")
        val category = subject.getJSONArray("categories").objects()
            .firstOrNull { it.getString("key") == request.optString("categoryKey") }
            ?: return refusal("UNKNOWN_CATEGORY")
        val ids = category.getJSONArray("ids").let { a -> List(a.length()) { a.getInt(it) } }
        val batches = ids.chunked(manifest.getInt("chunkSize"))
        val batchIndex = request.optInt("batchIndex")
        val batch = batches.getOrNull(batchIndex) ?: return refusal("UNKNOWN_BATCH")
        val offset = request.optInt("pointOffset").coerceIn(0, batch.size)
        val wanted = batch.drop(offset).take(request.optInt("limit", batch.size).coerceAtLeast(1))
        val byId = JSONArray(File(assets, "knowledge_$subjectId.json").readText()).objects()
            .associateBy { it.getInt("id") }
        val end = offset + wanted.size
        val (nextBatch, nextOffset) = if (end < batch.size) batchIndex to end else batchIndex + 1 to 0
        return JSONObject().put("ok", true).put(
            "batch", JSONObject()
                .put("points", JSONArray(wanted.map { byId.getValue(it) }))
                .put("nextBatchIndex", nextBatch)
                .put("nextPointOffset", nextOffset)
                .put("hasMore", nextBatch < batches.size)
        )
    }

    private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

    override fun close() = server.stop(0)
}
