/*
 * Two-valued marker: BEFORE or AFTER some position.
 */
package com.dorlarex.files.core

enum class Point { BEFORE, AFTER }
