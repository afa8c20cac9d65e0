/*
 * Remembers the selected category separately for each subject, under a preference key built from
 * the current subject's id, with ALL as the default. It also derives category keys and display
 * labels from knowledge points.
 */
package com.melvolor.wallcard

import android.content.Context

object CategoryManager {
    const val ALL = "__all__"
    private const val PREFS = "category_settings"

    fun currentKey(ctx: Context): String {
        val subject = SubjectManager.current(ctx)
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("category_${subject.id}", ALL) ?: ALL
    }

    fun select(ctx: Context, key: String) {
        val subject = SubjectManager.current(ctx)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("category_${subject.id}", key).apply()
    }

    /**
     * distinctBy keeps the first point for each key, so categories appear in first-seen order and
     * take their label from that point.
     */
    fun categories(points: List<KnowledgePoint>): List<StudyCategory> =
        points.distinctBy { keyOf(it) }.map { StudyCategory(keyOf(it), labelOf(it)) }

    // Some chapters group by title alone, others by title and section.
    fun keyOf(point: KnowledgePoint): String = when {
        // Branches are tried in order, so a chapter match wins over the source_book and title
        // checks below.
        point.chapter == "高中" -> point.chapter_title
        point.chapter == "教师资格证考试" -> "${point.chapter_title}|${point.section}"
        point.chapter == "行测申论" -> point.chapter_title
        // A null source_book fails this check, because null == true is false.
        point.source_book?.startsWith("点睛班-") == true -> point.chapter_title
        point.chapter_title.startsWith("27考研政治") -> point.section
        else -> "${point.chapter_title}|${point.section}"
    }

    /**
     * Must branch exactly like keyOf so each key gets one label; for example, title T and section
     * S give key T|S and label T · S.
     */
    fun labelOf(point: KnowledgePoint): String = when {
        point.chapter == "高中" -> point.chapter_title
        point.chapter == "教师资格证考试" -> "${point.chapter_title} · ${point.section}"
        point.chapter == "行测申论" -> point.chapter_title
        point.source_book?.startsWith("点睛班-") == true -> "${point.source_book} · ${point.chapter_title}"
        point.chapter_title.startsWith("27考研政治") -> point.section
        else -> "${point.chapter_title} · ${point.section}"
    }
}
