/*
 * Holds a fixed, in-code catalog of junior secondary (初中) study subjects, with one StudySubject
 * for each grade, semester and course combination across grades 7 to 9. Every entry passes seven
 * strings, so Kotlin picks the seven-parameter primary constructor of StudySubject rather than its
 * five-parameter one. The four trailing strings therefore fill schoolLevel, grade, semester and
 * course by position, and none of the defaults, such as 成人 for schoolLevel, are used. The list is
 * built once and only read afterwards, since nothing in this code changes it.
 */
package com.melvolor.wallcard

/**
 * As a Kotlin object, this is a single shared instance, and its subjects list is built when the
 * object is first accessed. Every entry follows one naming pattern. The id is
 * secondary_g{grade}_{up or down}_{course}, where up goes with 上学期 and down with 下学期. The asset is
 * knowledge_ plus the id plus .json. The label joins the four classification strings with " · ".
 * For example, grade 8, second semester, physics has the id secondary_g8_down_physics, the asset
 * knowledge_secondary_g8_down_physics.json and the label 初中 · 八年级 · 下学期 · 物理. A new entry should
 * keep all three values in step.
 */
object SecondarySubjectCatalog {
    /**
     * The list holds 43 entries. They are ordered by grade (七年级, 八年级, 九年级), then by semester with
     * 上学期 before 下学期, then by course in a fixed order. The set of courses differs by term. Grade 7
     * has seven courses in each term. Grade 8 adds 物理, giving eight per term. Grade 9's first term
     * has seven courses, adding 化学 but leaving out 生物 and 地理. Grade 9's second term has six, also
     * leaving out 物理. Each id appears exactly once, so an id picks out a single entry. The
     * trailing comma after the last entry is valid Kotlin and adds no element.
     */
    val subjects = listOf(
        StudySubject(
            "secondary_g7_up_chinese",
            "初中 · 七年级 · 上学期 · 语文",
            "knowledge_secondary_g7_up_chinese.json",
            "初中", "七年级", "上学期", "语文"
        ),
        StudySubject(
            "secondary_g7_up_math",
            "初中 · 七年级 · 上学期 · 数学",
            "knowledge_secondary_g7_up_math.json",
            "初中", "七年级", "上学期", "数学"
        ),
        StudySubject(
            "secondary_g7_up_english",
            "初中 · 七年级 · 上学期 · 英语",
            "knowledge_secondary_g7_up_english.json",
            "初中", "七年级", "上学期", "英语"
        ),
        StudySubject(
            "secondary_g7_up_biology",
            "初中 · 七年级 · 上学期 · 生物",
            "knowledge_secondary_g7_up_biology.json",
            "初中", "七年级", "上学期", "生物"
        ),
        StudySubject(
            "secondary_g7_up_history",
            "初中 · 七年级 · 上学期 · 历史",
            "knowledge_secondary_g7_up_history.json",
            "初中", "七年级", "上学期", "历史"
        ),
        StudySubject(
            "secondary_g7_up_geography",
            "初中 · 七年级 · 上学期 · 地理",
            "knowledge_secondary_g7_up_geography.json",
            "初中", "七年级", "上学期", "地理"
        ),
        StudySubject(
            "secondary_g7_up_morality",
            "初中 · 七年级 · 上学期 · 道德与法治",
            "knowledge_secondary_g7_up_morality.json",
            "初中", "七年级", "上学期", "道德与法治"
        ),
        StudySubject(
            "secondary_g7_down_chinese",
            "初中 · 七年级 · 下学期 · 语文",
            "knowledge_secondary_g7_down_chinese.json",
            "初中", "七年级", "下学期", "语文"
        ),
        StudySubject(
            "secondary_g7_down_math",
            "初中 · 七年级 · 下学期 · 数学",
            "knowledge_secondary_g7_down_math.json",
            "初中", "七年级", "下学期", "数学"
        ),
        StudySubject(
            "secondary_g7_down_english",
            "初中 · 七年级 · 下学期 · 英语",
            "knowledge_secondary_g7_down_english.json",
            "初中", "七年级", "下学期", "英语"
        ),
        StudySubject(
            "secondary_g7_down_biology",
            "初中 · 七年级 · 下学期 · 生物",
            "knowledge_secondary_g7_down_biology.json",
            "初中", "七年级", "下学期", "生物"
        ),
        StudySubject(
            "secondary_g7_down_history",
            "初中 · 七年级 · 下学期 · 历史",
            "knowledge_secondary_g7_down_history.json",
            "初中", "七年级", "下学期", "历史"
        ),
        StudySubject(
            "secondary_g7_down_geography",
            "初中 · 七年级 · 下学期 · 地理",
            "knowledge_secondary_g7_down_geography.json",
            "初中", "七年级", "下学期", "地理"
        ),
        StudySubject(
            "secondary_g7_down_morality",
            "初中 · 七年级 · 下学期 · 道德与法治",
            "knowledge_secondary_g7_down_morality.json",
            "初中", "七年级", "下学期", "道德与法治"
        ),
        StudySubject(
            "secondary_g8_up_chinese",
            "初中 · 八年级 · 上学期 · 语文",
            "knowledge_secondary_g8_up_chinese.json",
            "初中", "八年级", "上学期", "语文"
        ),
        StudySubject(
            "secondary_g8_up_math",
            "初中 · 八年级 · 上学期 · 数学",
            "knowledge_secondary_g8_up_math.json",
            "初中", "八年级", "上学期", "数学"
        ),
        StudySubject(
            "secondary_g8_up_english",
            "初中 · 八年级 · 上学期 · 英语",
            "knowledge_secondary_g8_up_english.json",
            "初中", "八年级", "上学期", "英语"
        ),
        StudySubject(
            "secondary_g8_up_physics",
            "初中 · 八年级 · 上学期 · 物理",
            "knowledge_secondary_g8_up_physics.json",
            "初中", "八年级", "上学期", "物理"
        ),
        StudySubject(
            "secondary_g8_up_biology",
            "初中 · 八年级 · 上学期 · 生物",
            "knowledge_secondary_g8_up_biology.json",
            "初中", "八年级", "上学期", "生物"
        ),
        StudySubject(
            "secondary_g8_up_history",
            "初中 · 八年级 · 上学期 · 历史",
            "knowledge_secondary_g8_up_history.json",
            "初中", "八年级", "上学期", "历史"
        ),
        StudySubject(
            "secondary_g8_up_geography",
            "初中 · 八年级 · 上学期 · 地理",
            "knowledge_secondary_g8_up_geography.json",
            "初中", "八年级", "上学期", "地理"
        ),
        StudySubject(
            "secondary_g8_up_morality",
            "初中 · 八年级 · 上学期 · 道德与法治",
            "knowledge_secondary_g8_up_morality.json",
            "初中", "八年级", "上学期", "道德与法治"
        ),
        StudySubject(
            "secondary_g8_down_chinese",
            "初中 · 八年级 · 下学期 · 语文",
            "knowledge_secondary_g8_down_chinese.json",
            "初中", "八年级", "下学期", "语文"
        ),
        StudySubject(
            "secondary_g8_down_math",
            "初中 · 八年级 · 下学期 · 数学",
            "knowledge_secondary_g8_down_math.json",
            "初中", "八年级", "下学期", "数学"
        ),
        StudySubject(
            "secondary_g8_down_english",
            "初中 · 八年级 · 下学期 · 英语",
            "knowledge_secondary_g8_down_english.json",
            "初中", "八年级", "下学期", "英语"
        ),
        StudySubject(
            "secondary_g8_down_physics",
            "初中 · 八年级 · 下学期 · 物理",
            "knowledge_secondary_g8_down_physics.json",
            "初中", "八年级", "下学期", "物理"
        ),
        StudySubject(
            "secondary_g8_down_biology",
            "初中 · 八年级 · 下学期 · 生物",
            "knowledge_secondary_g8_down_biology.json",
            "初中", "八年级", "下学期", "生物"
        ),
        StudySubject(
            "secondary_g8_down_history",
            "初中 · 八年级 · 下学期 · 历史",
            "knowledge_secondary_g8_down_history.json",
            "初中", "八年级", "下学期", "历史"
        ),
        StudySubject(
            "secondary_g8_down_geography",
            "初中 · 八年级 · 下学期 · 地理",
            "knowledge_secondary_g8_down_geography.json",
            "初中", "八年级", "下学期", "地理"
        ),
        StudySubject(
            "secondary_g8_down_morality",
            "初中 · 八年级 · 下学期 · 道德与法治",
            "knowledge_secondary_g8_down_morality.json",
            "初中", "八年级", "下学期", "道德与法治"
        ),
        StudySubject(
            "secondary_g9_up_chinese",
            "初中 · 九年级 · 上学期 · 语文",
            "knowledge_secondary_g9_up_chinese.json",
            "初中", "九年级", "上学期", "语文"
        ),
        StudySubject(
            "secondary_g9_up_math",
            "初中 · 九年级 · 上学期 · 数学",
            "knowledge_secondary_g9_up_math.json",
            "初中", "九年级", "上学期", "数学"
        ),
        StudySubject(
            "secondary_g9_up_english",
            "初中 · 九年级 · 上学期 · 英语",
            "knowledge_secondary_g9_up_english.json",
            "初中", "九年级", "上学期", "英语"
        ),
        StudySubject(
            "secondary_g9_up_physics",
            "初中 · 九年级 · 上学期 · 物理",
            "knowledge_secondary_g9_up_physics.json",
            "初中", "九年级", "上学期", "物理"
        ),
        StudySubject(
            "secondary_g9_up_chemistry",
            "初中 · 九年级 · 上学期 · 化学",
            "knowledge_secondary_g9_up_chemistry.json",
            "初中", "九年级", "上学期", "化学"
        ),
        StudySubject(
            "secondary_g9_up_history",
            "初中 · 九年级 · 上学期 · 历史",
            "knowledge_secondary_g9_up_history.json",
            "初中", "九年级", "上学期", "历史"
        ),
        StudySubject(
            "secondary_g9_up_morality",
            "初中 · 九年级 · 上学期 · 道德与法治",
            "knowledge_secondary_g9_up_morality.json",
            "初中", "九年级", "上学期", "道德与法治"
        ),
        StudySubject(
            "secondary_g9_down_chinese",
            "初中 · 九年级 · 下学期 · 语文",
            "knowledge_secondary_g9_down_chinese.json",
            "初中", "九年级", "下学期", "语文"
        ),
        StudySubject(
            "secondary_g9_down_math",
            "初中 · 九年级 · 下学期 · 数学",
            "knowledge_secondary_g9_down_math.json",
            "初中", "九年级", "下学期", "数学"
        ),
        StudySubject(
            "secondary_g9_down_english",
            "初中 · 九年级 · 下学期 · 英语",
            "knowledge_secondary_g9_down_english.json",
            "初中", "九年级", "下学期", "英语"
        ),
        StudySubject(
            "secondary_g9_down_chemistry",
            "初中 · 九年级 · 下学期 · 化学",
            "knowledge_secondary_g9_down_chemistry.json",
            "初中", "九年级", "下学期", "化学"
        ),
        StudySubject(
            "secondary_g9_down_history",
            "初中 · 九年级 · 下学期 · 历史",
            "knowledge_secondary_g9_down_history.json",
            "初中", "九年级", "下学期", "历史"
        ),
        StudySubject(
            "secondary_g9_down_morality",
            "初中 · 九年级 · 下学期 · 道德与法治",
            "knowledge_secondary_g9_down_morality.json",
            "初中", "九年级", "下学期", "道德与法治"
        ),
    )
}
