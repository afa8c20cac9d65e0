/*
 * Holds a dataset version, a chunk size and the cloud subjects.
 */
package com.melvolor.wallcard

data class CloudManifest(val datasetVersion: Int, val chunkSize: Int, val subjects: List<CloudSubject>)
