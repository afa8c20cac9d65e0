/*
 * Holds a labelled group of study subjects identified by an id string.
 */
package com.melvolor.wallcard

data class AdultExamGroup(val id: String, val label: String, val subjects: List<StudySubject>)
