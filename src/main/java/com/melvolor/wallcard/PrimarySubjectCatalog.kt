/*
 * Holds the fixed list of primary-school (小学) study subjects, with one StudySubject for each
 * grade, term and subject combination. Each entry is built from positional strings: an id, a
 * display label, a JSON file name, and then the stage, grade, term and subject parts. Entries run
 * from grade one to grade six. Within each grade, the entries whose id contains up (上学期) come
 * before those whose id contains down (下学期), so any code that walks the list in order gets that
 * sequence. The object keeps no other state, and its only member is this read-only list.
 */
package com.melvolor.wallcard

/**
 * Because this is a Kotlin object, there is one shared instance, and subjects is built the first
 * time the object is accessed and then reused. Nothing here checks that ids are unique or that the
 * named JSON files exist. Each new entry must therefore be kept consistent by hand. The id, the
 * label, the file name and the four trailing parts must all describe the same combination, because
 * this code would not catch a mismatch between them.
 */
object PrimarySubjectCatalog {
    /**
     * Every entry follows the same pattern. The id is primary_g<grade number>_<up or
     * down>_<subject>, the file name is knowledge_ plus the id plus .json, and the label is the
     * four trailing parts joined with " · ". For example, primary_g3_up_science pairs with
     * knowledge_primary_g3_up_science.json and with the label 小学 · 三年级 · 上学期 · 科学, whose parts are
     * 小学, 三年级, 上学期 and 科学. The list has 49 entries. Grades one and two have the same three
     * subjects in each term, while later grades add others such as 科学, and the set can differ
     * between the two terms of one grade.
     */
    val subjects = listOf(
        StudySubject("primary_g1_up_chinese", "小学 · 一年级 · 上学期 · 语文", "knowledge_primary_g1_up_chinese.json", "小学", "一年级", "上学期", "语文"),
        StudySubject("primary_g1_up_math", "小学 · 一年级 · 上学期 · 数学", "knowledge_primary_g1_up_math.json", "小学", "一年级", "上学期", "数学"),
        StudySubject("primary_g1_up_english", "小学 · 一年级 · 上学期 · 英语", "knowledge_primary_g1_up_english.json", "小学", "一年级", "上学期", "英语"),
        StudySubject("primary_g1_down_chinese", "小学 · 一年级 · 下学期 · 语文", "knowledge_primary_g1_down_chinese.json", "小学", "一年级", "下学期", "语文"),
        StudySubject("primary_g1_down_math", "小学 · 一年级 · 下学期 · 数学", "knowledge_primary_g1_down_math.json", "小学", "一年级", "下学期", "数学"),
        StudySubject("primary_g1_down_english", "小学 · 一年级 · 下学期 · 英语", "knowledge_primary_g1_down_english.json", "小学", "一年级", "下学期", "英语"),
        StudySubject("primary_g2_up_chinese", "小学 · 二年级 · 上学期 · 语文", "knowledge_primary_g2_up_chinese.json", "小学", "二年级", "上学期", "语文"),
        StudySubject("primary_g2_up_math", "小学 · 二年级 · 上学期 · 数学", "knowledge_primary_g2_up_math.json", "小学", "二年级", "上学期", "数学"),
        StudySubject("primary_g2_up_english", "小学 · 二年级 · 上学期 · 英语", "knowledge_primary_g2_up_english.json", "小学", "二年级", "上学期", "英语"),
        StudySubject("primary_g2_down_chinese", "小学 · 二年级 · 下学期 · 语文", "knowledge_primary_g2_down_chinese.json", "小学", "二年级", "下学期", "语文"),
        StudySubject("primary_g2_down_math", "小学 · 二年级 · 下学期 · 数学", "knowledge_primary_g2_down_math.json", "小学", "二年级", "下学期", "数学"),
        StudySubject("primary_g2_down_english", "小学 · 二年级 · 下学期 · 英语", "knowledge_primary_g2_down_english.json", "小学", "二年级", "下学期", "英语"),
        StudySubject("primary_g3_up_chinese", "小学 · 三年级 · 上学期 · 语文", "knowledge_primary_g3_up_chinese.json", "小学", "三年级", "上学期", "语文"),
        StudySubject("primary_g3_up_math", "小学 · 三年级 · 上学期 · 数学", "knowledge_primary_g3_up_math.json", "小学", "三年级", "上学期", "数学"),
        StudySubject("primary_g3_up_english", "小学 · 三年级 · 上学期 · 英语", "knowledge_primary_g3_up_english.json", "小学", "三年级", "上学期", "英语"),
        StudySubject("primary_g3_up_science", "小学 · 三年级 · 上学期 · 科学", "knowledge_primary_g3_up_science.json", "小学", "三年级", "上学期", "科学"),
        StudySubject("primary_g3_up_morality", "小学 · 三年级 · 上学期 · 道德与法治", "knowledge_primary_g3_up_morality.json", "小学", "三年级", "上学期", "道德与法治"),
        StudySubject("primary_g3_down_chinese", "小学 · 三年级 · 下学期 · 语文", "knowledge_primary_g3_down_chinese.json", "小学", "三年级", "下学期", "语文"),
        StudySubject("primary_g3_down_math", "小学 · 三年级 · 下学期 · 数学", "knowledge_primary_g3_down_math.json", "小学", "三年级", "下学期", "数学"),
        StudySubject("primary_g3_down_english", "小学 · 三年级 · 下学期 · 英语", "knowledge_primary_g3_down_english.json", "小学", "三年级", "下学期", "英语"),
        StudySubject("primary_g3_down_science", "小学 · 三年级 · 下学期 · 科学", "knowledge_primary_g3_down_science.json", "小学", "三年级", "下学期", "科学"),
        StudySubject("primary_g4_up_chinese", "小学 · 四年级 · 上学期 · 语文", "knowledge_primary_g4_up_chinese.json", "小学", "四年级", "上学期", "语文"),
        StudySubject("primary_g4_up_math", "小学 · 四年级 · 上学期 · 数学", "knowledge_primary_g4_up_math.json", "小学", "四年级", "上学期", "数学"),
        StudySubject("primary_g4_up_english", "小学 · 四年级 · 上学期 · 英语", "knowledge_primary_g4_up_english.json", "小学", "四年级", "上学期", "英语"),
        StudySubject("primary_g4_up_science", "小学 · 四年级 · 上学期 · 科学", "knowledge_primary_g4_up_science.json", "小学", "四年级", "上学期", "科学"),
        StudySubject("primary_g4_down_chinese", "小学 · 四年级 · 下学期 · 语文", "knowledge_primary_g4_down_chinese.json", "小学", "四年级", "下学期", "语文"),
        StudySubject("primary_g4_down_math", "小学 · 四年级 · 下学期 · 数学", "knowledge_primary_g4_down_math.json", "小学", "四年级", "下学期", "数学"),
        StudySubject("primary_g4_down_english", "小学 · 四年级 · 下学期 · 英语", "knowledge_primary_g4_down_english.json", "小学", "四年级", "下学期", "英语"),
        StudySubject("primary_g4_down_science", "小学 · 四年级 · 下学期 · 科学", "knowledge_primary_g4_down_science.json", "小学", "四年级", "下学期", "科学"),
        StudySubject("primary_g5_up_chinese", "小学 · 五年级 · 上学期 · 语文", "knowledge_primary_g5_up_chinese.json", "小学", "五年级", "上学期", "语文"),
        StudySubject("primary_g5_up_math", "小学 · 五年级 · 上学期 · 数学", "knowledge_primary_g5_up_math.json", "小学", "五年级", "上学期", "数学"),
        StudySubject("primary_g5_up_english", "小学 · 五年级 · 上学期 · 英语", "knowledge_primary_g5_up_english.json", "小学", "五年级", "上学期", "英语"),
        StudySubject("primary_g5_up_science", "小学 · 五年级 · 上学期 · 科学", "knowledge_primary_g5_up_science.json", "小学", "五年级", "上学期", "科学"),
        StudySubject("primary_g5_down_chinese", "小学 · 五年级 · 下学期 · 语文", "knowledge_primary_g5_down_chinese.json", "小学", "五年级", "下学期", "语文"),
        StudySubject("primary_g5_down_math", "小学 · 五年级 · 下学期 · 数学", "knowledge_primary_g5_down_math.json", "小学", "五年级", "下学期", "数学"),
        StudySubject("primary_g5_down_english", "小学 · 五年级 · 下学期 · 英语", "knowledge_primary_g5_down_english.json", "小学", "五年级", "下学期", "英语"),
        StudySubject("primary_g5_down_science", "小学 · 五年级 · 下学期 · 科学", "knowledge_primary_g5_down_science.json", "小学", "五年级", "下学期", "科学"),
        StudySubject("primary_g6_up_chinese", "小学 · 六年级 · 上学期 · 语文", "knowledge_primary_g6_up_chinese.json", "小学", "六年级", "上学期", "语文"),
        StudySubject("primary_g6_up_english", "小学 · 六年级 · 上学期 · 英语", "knowledge_primary_g6_up_english.json", "小学", "六年级", "上学期", "英语"),
        StudySubject("primary_g6_up_science", "小学 · 六年级 · 上学期 · 科学", "knowledge_primary_g6_up_science.json", "小学", "六年级", "上学期", "科学"),
        StudySubject("primary_g6_up_morality", "小学 · 六年级 · 上学期 · 道德与法治", "knowledge_primary_g6_up_morality.json", "小学", "六年级", "上学期", "道德与法治"),
        StudySubject("primary_g6_up_history", "小学 · 六年级 · 上学期 · 历史", "knowledge_primary_g6_up_history.json", "小学", "六年级", "上学期", "历史"),
        StudySubject("primary_g6_up_geography", "小学 · 六年级 · 上学期 · 地理", "knowledge_primary_g6_up_geography.json", "小学", "六年级", "上学期", "地理"),
        StudySubject("primary_g6_up_biology", "小学 · 六年级 · 上学期 · 生物", "knowledge_primary_g6_up_biology.json", "小学", "六年级", "上学期", "生物"),
        StudySubject("primary_g6_down_chinese", "小学 · 六年级 · 下学期 · 语文", "knowledge_primary_g6_down_chinese.json", "小学", "六年级", "下学期", "语文"),
        StudySubject("primary_g6_down_english", "小学 · 六年级 · 下学期 · 英语", "knowledge_primary_g6_down_english.json", "小学", "六年级", "下学期", "英语"),
        StudySubject("primary_g6_down_history", "小学 · 六年级 · 下学期 · 历史", "knowledge_primary_g6_down_history.json", "小学", "六年级", "下学期", "历史"),
        StudySubject("primary_g6_down_geography", "小学 · 六年级 · 下学期 · 地理", "knowledge_primary_g6_down_geography.json", "小学", "六年级", "下学期", "地理"),
        StudySubject("primary_g6_down_biology", "小学 · 六年级 · 下学期 · 生物", "knowledge_primary_g6_down_biology.json", "小学", "六年级", "下学期", "生物")
    )
}
