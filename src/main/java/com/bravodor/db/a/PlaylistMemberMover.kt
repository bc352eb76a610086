/*
 * Moves a member of one fixed playlist from one position to another through MediaStore's playlist
 * members API, rejecting negative positions first, and logs the result.
 */
package com.bravodor.db.a

import android.content.Context
import android.provider.MediaStore
import com.bravodor.a.MediaDbLogger
import com.bravodor.db.provider.IntPairChecker

class PlaylistMemberMover(
    context: Context,
    private val playlistId: Long,
    private val logger: MediaDbLogger
) : IntPairChecker {

    private val resolver = context.contentResolver

    override fun move(from: Int, to: Int): Boolean {
        // This is the same as checking for < 0: move(-1, 3) logs a failure and never reaches the
        // resolver.
        if (from <= -1 || to <= -1) {
            logger.logMoveFailure(from, to)
            return false
        }
        val moved = MediaStore.Audio.Playlists.Members.moveItem(resolver, playlistId, from, to)
        logger.logMoveResult(moved, from, to)
        return moved
    }
}
