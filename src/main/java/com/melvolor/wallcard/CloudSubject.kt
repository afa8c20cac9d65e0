/*
 * Describes one cloud subject; ids and categories default to empty lists.
 */
package com.melvolor.wallcard

data class CloudSubject(
    val id: String,
    val label: String,
    val count: Int,
    val batches: Int,
    val ids: List<Int> = emptyList(),
    val categories: List<CloudCategory> = emptyList()
)
