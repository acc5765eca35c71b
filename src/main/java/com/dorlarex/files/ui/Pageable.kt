/*
 * Declares one method, pageKey, which takes an Int and returns nothing.
 */
package com.dorlarex.files.ui

interface Pageable { fun pageKey(dir: Int) }
