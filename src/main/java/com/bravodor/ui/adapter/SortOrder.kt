/*
 * Three sort directions, where SORT_NONE leaves items unordered.
 */
package com.bravodor.ui.adapter

enum class SortOrder {
    SORT_ASCENDING, SORT_DESCENDING, SORT_NONE;
}
