/*
 * Holds a fixed, ordered list of study subjects that is built once, on first access to the object.
 * Nothing here reads files or preferences. The entries only name their asset files, and callers
 * get the list as StudySubject values in the order written.
 */
package com.melvolor.wallcard

/**
 * Fixed list of the nine high school subjects. Every id is high_school_ plus a subject name, and
 * every assetFile is knowledge_ plus that id plus .json. Keep both patterns in step when adding a
 * subject. Each label is schoolLevel, " · ", then questionBankName, and schoolLevel is the same
 * for every entry.
 */
object HighSchoolSubjectCatalog {
    /**
     * Entries stay in the order written, from Chinese first to politics last, and each id must be
     * distinct from the others. For example, the math entry follows both patterns: id
     * high_school_math, asset knowledge_high_school_math.json and label 高中 · 数学, which is built
     * from schoolLevel 高中 and questionBankName 数学. A new subject needs all five fields set
     * consistently, because the label is written out in full rather than derived from the other
     * fields.
     */
    val subjects: List<StudySubject> =
        listOf(
            StudySubject(
                id = "high_school_chinese",
                label = "高中 · 语文",
                assetFile = "knowledge_high_school_chinese.json",
                schoolLevel = "高中",
                questionBankName = "语文",
            ),
            StudySubject(
                id = "high_school_math",
                label = "高中 · 数学",
                assetFile = "knowledge_high_school_math.json",
                schoolLevel = "高中",
                questionBankName = "数学",
            ),
            StudySubject(
                id = "high_school_english",
                label = "高中 · 英语",
                assetFile = "knowledge_high_school_english.json",
                schoolLevel = "高中",
                questionBankName = "英语",
            ),
            StudySubject(
                id = "high_school_physics",
                label = "高中 · 物理",
                assetFile = "knowledge_high_school_physics.json",
                schoolLevel = "高中",
                questionBankName = "物理",
            ),
            StudySubject(
                id = "high_school_chemistry",
                label = "高中 · 化学",
                assetFile = "knowledge_high_school_chemistry.json",
                schoolLevel = "高中",
                questionBankName = "化学",
            ),
            StudySubject(
                id = "high_school_biology",
                label = "高中 · 生物",
                assetFile = "knowledge_high_school_biology.json",
                schoolLevel = "高中",
                questionBankName = "生物",
            ),
            StudySubject(
                id = "high_school_history",
                label = "高中 · 历史",
                assetFile = "knowledge_high_school_history.json",
                schoolLevel = "高中",
                questionBankName = "历史",
            ),
            StudySubject(
                id = "high_school_geography",
                label = "高中 · 地理",
                assetFile = "knowledge_high_school_geography.json",
                schoolLevel = "高中",
                questionBankName = "地理",
            ),
            StudySubject(
                id = "high_school_politics",
                label = "高中 · 政治",
                assetFile = "knowledge_high_school_politics.json",
                schoolLevel = "高中",
                questionBankName = "政治",
            ),
        )
}
