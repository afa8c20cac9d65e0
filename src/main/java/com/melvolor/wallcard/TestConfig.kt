/*
 * Holds three compile-time boolean switches, each set to false here.
 */
package com.melvolor.wallcard

object TestConfig {
    const val SKIP_ACTIVATION = false

    const val SKIP_ACCOUNT = false

    const val LOCAL_KNOWLEDGE_ONLY = false
}
