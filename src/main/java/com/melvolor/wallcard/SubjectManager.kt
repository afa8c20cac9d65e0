/*
 * Lists the study subjects and stores which one is selected. Adult subjects come from a fixed list
 * of exam groups, and parent subjects are the three school catalogs joined together; the edition
 * from AppEditionManager decides which list is live. The grade, semester and course helpers narrow
 * the parent subjects by school level for step-by-step picking. The choice is a single id in
 * SharedPreferences. select checks that the id exists in either edition before writing it, and
 * current reads it back, falling back to the first available subject.
 */
package com.melvolor.wallcard

import android.content.Context

object SubjectManager {
    private const val PREFS = "subject_settings"
    private const val KEY = "selected_subject"

    private val adultGroups = listOf(
        AdultExamGroup(
            id = "hebei_upgrade",
            label = "河北专升本考试",
            subjects = listOf(
                StudySubject("hebei", "河北专升本政治", "knowledge_hebei.json"),
                StudySubject("hebei_english", "河北专升本英语", "knowledge_hebei_english.json"),
                StudySubject("hebei_math2", "河北专升本数学二", "knowledge_hebei_math2.json"),
                StudySubject("hebei_management", "河北专升本管理学", "knowledge_hebei_management.json")
            )
        ),
        AdultExamGroup(
            id = "postgraduate",
            label = "考研",
            subjects = listOf(
                StudySubject("postgrad", "考研政治", "knowledge_postgrad.json"),
                StudySubject("postgrad_english", "考研英语", "knowledge_postgrad_english.json"),
                StudySubject("postgrad_199", "考研199管理类联考", "knowledge_postgrad_199.json")
            )
        ),
        AdultExamGroup(
            id = "public_institution",
            label = "事业单位考试",
            subjects = listOf(
                StudySubject("career", "事业编", "knowledge_career.json")
            )
        ),
        AdultExamGroup(
            id = "civil_service",
            label = "公务员考试",
            subjects = listOf(
                StudySubject("civil", "行测申论", "knowledge_civil.json")
            )
        ),
        AdultExamGroup(
            id = "teacher_qualification",
            label = "教师资格证考试",
            subjects = listOf(
                StudySubject("teacher_exam", "教师资格证考试", "knowledge_teacher_exam.json")
            )
        )
    )

    /**
     * Flattens in group order, so the first adult subject is the first subject of the first group.
     */
    private val adultSubjects = adultGroups.flatMap { it.subjects }

    private val parentSubjects =
        PrimarySubjectCatalog.subjects +
            SecondarySubjectCatalog.subjects +
            HighSchoolSubjectCatalog.subjects

    /**
     * The getter builds a new concatenated list on every access, covering both editions.
     */
    val subjects: List<StudySubject>
        get() = adultSubjects + parentSubjects

    /**
     * Only the PARENT edition gets the parent list; every other edition gets the adult list.
     */
    fun available(ctx: Context): List<StudySubject> =
        if (AppEditionManager.current(ctx) == AppEdition.PARENT) parentSubjects else adultSubjects

    fun adultExamGroups(): List<AdultExamGroup> = adultGroups

    fun parentAtLevel(level: String): List<StudySubject> =
        parentSubjects.filter { it.schoolLevel == level }

    /**
     * distinct keeps the first-seen order of grades.
     */
    fun primaryGrades(): List<String> =
        parentAtLevel("小学").map { it.grade }.distinct()

    fun primarySemesters(grade: String): List<String> =
        parentAtLevel("小学").filter { it.grade == grade }.map { it.semester }.distinct()

    fun primaryCourses(grade: String, semester: String): List<StudySubject> =
        parentAtLevel("小学").filter { it.grade == grade && it.semester == semester }

    /**
     * Blank grades are dropped here, unlike in primaryGrades.
     */
    fun schoolGrades(level: String): List<String> =
        parentAtLevel(level).map { it.grade }.filter { it.isNotBlank() }.distinct()

    fun schoolSemesters(level: String, grade: String): List<String> =
        parentAtLevel(level).filter { it.grade == grade }.map { it.semester }.distinct()

    fun schoolCourses(level: String, grade: String, semester: String): List<StudySubject> =
        parentAtLevel(level).filter { it.grade == grade && it.semester == semester }

    /**
     * first() throws if the parent catalogs are empty.
     */
    fun defaultParentId(): String = parentSubjects.first().id

    /**
     * An unset id or an adult subject id both count as invalid here, so either one resets the
     * choice to the first parent subject.
     */
    fun ensureParentSelection(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val selected = prefs.getString(KEY, null)
        if (parentSubjects.none { it.id == selected }) select(ctx, defaultParentId())
    }

    /**
     * A stored id from the other edition is ignored without being overwritten: with "postgrad"
     * stored and the PARENT edition active, the first parent subject is returned.
     */
    fun current(ctx: Context): StudySubject {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getString(KEY, null)
        val available = available(ctx)
        return available.firstOrNull { it.id == id } ?: available.first()
    }

    /**
     * An unknown id makes require throw IllegalArgumentException; apply writes asynchronously.
     */
    fun select(ctx: Context, id: String) {
        require(subjects.any { it.id == id })
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, id).apply()
    }
}
