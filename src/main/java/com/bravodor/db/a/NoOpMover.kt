/*
 * A mover that always fails: it logs the positions as a failed move and returns false.
 */
package com.bravodor.db.a

import com.bravodor.a.MediaDbLogger
import com.bravodor.db.provider.IntPairChecker

class NoOpMover(
    private val logger: MediaDbLogger
) : IntPairChecker {
    override fun move(from: Int, to: Int): Boolean {
        logger.logMoveResult(false, from, to)
        return false
    }
}
