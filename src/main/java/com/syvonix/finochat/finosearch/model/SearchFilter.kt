/*
 * @Keep stops code shrinking from renaming or removing this type and name pair.
 */
package com.syvonix.finochat.finosearch.model

import androidx.annotation.Keep

@Keep
class SearchFilter(val type: String, val name: String)
