/*
 * Describes one manifest category by its key, label, count, batch count and ids.
 */
package com.melvolor.wallcard

data class CloudCategory(
    val key: String,
    val label: String,
    val count: Int,
    val batches: Int,
    val ids: List<Int> = emptyList(),
)
