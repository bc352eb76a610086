package com.bravodor.db.provider

/**
 * Abstraction for integer pair predicate.
 */
interface IntPairChecker {
    /**
     * Receives two list positions, as from a move from one index to another.
     */
    fun move(from: Int, to: Int): Boolean
}
