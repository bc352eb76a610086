/*
 * Marks whether data is still loading or has finished loading.
 */
package com.bravodor.db.database

enum class LoadState {
    LOADED,
    LOADING
}
