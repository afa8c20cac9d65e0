/*
 * Immutable value holding one server-pushed message, built by the manager's parser.
 */
package com.melvolor.wallcard

data class MarketingMessage(val id: String, val title: String, val body: String, val cta: String, val type: String, val subject: String, val publishedAt: Long)
