package com.melvolor.wallcard

/**
 * One knowledge category of a subject: key is what CategoryManager stores, label what users see.
 */
data class StudyCategory(val key: String, val label: String)
