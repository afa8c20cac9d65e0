/*
 * Lists the two editions the app can run as: adult and parent.
 */
package com.melvolor.wallcard

enum class AppEdition { ADULT, PARENT }
