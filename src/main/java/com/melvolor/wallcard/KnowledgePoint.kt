/*
 * Holds one study point and builds its display text, using the section name when the summary is
 * null or blank.
 */
package com.melvolor.wallcard

data class KnowledgePoint(
    val id: Int,
    val chapter: String,
    val chapter_title: String,
    val section: String,
    val level: String,
    val content: String,
    val summary: String? = null,
    val detail_index: Int = 1,
    val detail_total: Int = 1,
    val source_book: String? = null,
    val source_page: Int? = null,
    val source_anchor: String? = null
) {
    fun overview(): String = summary?.takeIf { it.isNotBlank() } ?: section
    /**
     * With detail_index 2, the second line starts "【要点 2】" and is followed by content.
     */
    fun studyText(): String = "【概括】${overview()}\n【要点 $detail_index】$content"
}
