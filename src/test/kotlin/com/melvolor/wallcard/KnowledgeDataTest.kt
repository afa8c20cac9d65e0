/*
 * Checks every subject in SubjectManager in turn. For each, it selects the edition that matches
 * the subject's school level, loads that subject's local points, and compares them with the
 * subject's entry in the CloudCatalog manifest. The comparison covers point ids, counts, batch
 * counts and each category's ids, label, count and batches. The sum over categories must also
 * match the subject's total.
 */
package com.melvolor.wallcard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The shipped knowledge data agrees with the catalogs and with the rules that read it. */
class KnowledgeDataTest : AppTest() {
    @Test
    fun everyCatalogSubjectHasItsManifestEntryAndPoints() {
        val manifest = CloudCatalog.manifest(app)
        assertEquals(SubjectManager.subjects.map { it.id }, manifest.subjects.map { it.id })
        // The parent edition lists nine subjects at the 高中 level.
        assertEquals(9, SubjectManager.parentAtLevel("高中").size)
        for (subject in SubjectManager.subjects) {
            AppEditionManager.select(app, if (subject.schoolLevel == "成人") AppEdition.ADULT else AppEdition.PARENT)
            SubjectManager.select(app, subject.id)
            val points = KnowledgeRepo.localSubjectAll(app)
            val entry = manifest.subjects.single { it.id == subject.id }
            // Each subject has at least two points, and every detail_index is 1 or more.
            assertTrue(subject.id, points.size >= 2 && points.all { it.detail_index >= 1 })
            assertEquals(subject.id, points.size, points.map { it.id }.toSet().size)
            assertEquals(subject.id, points.map { it.id }, entry.ids)
            assertEquals(subject.id, points.size, entry.count)
            // Batches are the count divided by chunkSize, rounded up. For example, 45 points with
            // a chunk size of 20 give (45 + 19) / 20 = 3.
            assertEquals((points.size + manifest.chunkSize - 1) / manifest.chunkSize, entry.batches)
            // Adult subjects and high_school_chinese must have at least two categories.
            if (subject.schoolLevel == "成人" || subject.id == "high_school_chinese") assertTrue(entry.categories.size >= 2)
            for (category in entry.categories) {
                val inCategory = points.filter { CategoryManager.keyOf(it) == category.key }
                assertEquals(category.key, inCategory.map { it.id }, category.ids)
                // Every point in a category maps to the same label as that category.
                assertEquals(category.key, setOf(category.label), inCategory.map(CategoryManager::labelOf).toSet())
                assertEquals(inCategory.size, category.count)
                assertEquals((inCategory.size + manifest.chunkSize - 1) / manifest.chunkSize, category.batches)
            }
            assertEquals(subject.id, points.size, entry.categories.sumOf { it.count })
        }
    }
}
