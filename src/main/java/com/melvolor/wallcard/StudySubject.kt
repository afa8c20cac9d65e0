package com.melvolor.wallcard

/**
 * Only id, label and asset are required; the other four fields have defaults.
 */
data class StudySubject(
    val id: String,
    val label: String,
    val asset: String,
    val schoolLevel: String = "成人",
    val grade: String = "",
    val semester: String = "",
    val course: String = ""
) {
    /**
     * The form HighSchoolSubjectCatalog uses: no grade or semester, and its question bank is the
     * course.
     */
    constructor(id: String, label: String, assetFile: String, schoolLevel: String, questionBankName: String) :
        this(id, label, assetFile, schoolLevel = schoolLevel, course = questionBankName)
}
