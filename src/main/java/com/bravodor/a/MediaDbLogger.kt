/*
 * Writes Android log lines for media database work, grouped by operation: delete, remove, insert,
 * move, file delete, update and get. Each *Result method takes an outcome flag and calls either
 * the success method, which logs at info level, or the failure method, which logs at error level.
 * Callers may also call either side directly. Each line's tag is the name of a DbLogTag constant,
 * and the affected Audio, ContentValues or positions are written through string templates. The
 * class holds no state.
 */
package com.bravodor.a

import android.content.ContentValues
import android.util.Log
import com.bravodor.db.model.Audio
import java.util.Arrays

class MediaDbLogger {

    /**
     * Returns the value of Log.i. The message names this logger's own class, whatever tag is
     * given.
     */
    fun logCreated(logDatabase: DbLogTag): Int {
        return Log.i(logDatabase.toString(), this.javaClass.name + " nesnesi oluşturuldu.")
    }

    /*
     Silme
     */
    fun logDeleteResult(audio: Audio, deleted: Boolean) {
        // Called once per item: true logs at info and false at error, both under TAG_DELETE.
        if (deleted) logDeleteSuccess(audio) else logDeleteFailure(audio)
    }
    fun logDeleteFailure(audio: Audio) {
        Log.e(DbLogTag.TAG_DELETE.toString(), "Veritabanından silinemeyen dosya = $audio")
    }
    /**
     * For the case where there is no list at all, so no single file can be named.
     */
    fun logDeleteAllFailure() {
        Log.e(DbLogTag.TAG_DELETE.toString(), "Veritabanından bütün dosyalar silinemedi.")
    }
    fun logDeleteSuccess(audio: Audio) {
        Log.i(DbLogTag.TAG_DELETE.toString(), "Veritabanından silinen dosya = $audio")
    }

    /*
     Cıkarma
     */
    fun logRemoveResult(audios: List<Audio>, removed: Boolean) {
        // The whole list goes into one line either way, matching how MediaStoreRemover reports one
        // outcome for all its items.
        if (removed) logRemoveSuccess(audios) else logRemoveFailure(audios)
    }
    /**
     * The list is nullable, and a null list prints as null in the message.
     */
    fun logRemoveFailure(audios: List<Audio>?) {
        Log.e(DbLogTag.TAG_REMOVE.toString(), "Veritabanından kaldırılamayan dosya = $audios")
    }
    fun logRemoveAllFailure() {
        Log.e(DbLogTag.TAG_REMOVE.toString(), "Veritabanından bütün dosyalar kaldırılamadı.")
    }
    fun logRemoveSuccess(audios: List<Audio>) {
        Log.i(DbLogTag.TAG_REMOVE.toString(), "Veritabanından kaldırılan dosyalar = $audios")
    }

    /*
     Ekleme
     */
    fun logInsertResult(success: Boolean, values: ContentValues) {
        if (success) logInsertSuccess(values) else logInsertFailure(values)
    }
    fun logBulkInsertResult(success: Boolean, values: Array<ContentValues>) {
        if (success) logBulkInsertSuccess(values) else logBulkInsertFailure(values)
    }
    fun logInsertFailure(values: ContentValues) {
        Log.e(DbLogTag.TAG_INSERT.toString(), "Veritabanından eklenemeyen dosya = $values")
    }
    fun logBulkInsertFailure(values: Array<ContentValues>) {
        // Arrays.toString lists each element, whereas a plain array template would print only the
        // array's type and hash.
        Log.e(DbLogTag.TAG_INSERT.toString(), "Veritabanından eklenemeyen dosya = "+ Arrays.toString(values))
    }
    /**
     * Shared by MediaStoreInserter's guard for null or empty input and by NoOpInserter, so the
     * message names no values.
     */
    fun logInsertNullFailure() {
        Log.e(DbLogTag.TAG_INSERT.toString(), "Veritabanından eklenemeyen dosya = null")
    }
    fun logInsertSuccess(values: ContentValues) {
        Log.i(DbLogTag.TAG_INSERT.toString(), "Veritabanından eklenen dosya = $values")
    }
    fun logBulkInsertSuccess(values: Array<ContentValues>) {
        Log.i(DbLogTag.TAG_INSERT.toString(), "Veritabanından eklenen dosyalar = ${Arrays.toString(values)}")
    }

    /*
     Taşıma
     */
    fun logMoveResult(success: Boolean, fromPos: Int, toPos: Int) {
        if (success) logMoveSuccess(fromPos, toPos) else logMoveFailure(fromPos, toPos)
    }
    fun logMoveSuccess(fromPos: Int, toPos: Int) {
        Log.i(DbLogTag.TAG_MOVE_SONG.toString(), "from = $fromPos to = $toPos veri taşındı.")
    }
    fun logMoveFailure(fromPos: Int, toPos: Int) {
        Log.e(DbLogTag.TAG_MOVE_SONG.toString(), "from = $fromPos to = $toPos veri taşınamadı.")
    }

    /*
     Dosya silme
     */
    fun logFileDeleteResult(path: String, deleted: Boolean) {
        // Branches on the negated flag, so false logs at error and true at info, both under
        // TAG_DELETE like row deletes.
        if (!deleted) logFileDeleteFailed(path) else logFileDeleted(path)
    }
    private fun logFileDeleted(path: String) {
        Log.i(DbLogTag.TAG_DELETE.toString(), "Silinen dosya = $path")
    }
    private fun logFileDeleteFailed(path: String) {
        Log.e(DbLogTag.TAG_DELETE.toString(), "Silinemeyen dosya = $path")
    }

    /*
     Güncelleme
     */
    fun logUpdateResult(success: Boolean, audio: Audio, values: ContentValues) {
        // Both branches log the Audio together with the values meant for it.
        if (success) logUpdateSuccess(audio, values) else logUpdateFailure(audio, values)
    }
    fun logAlbumArtUpdateResult(success: Boolean, values: ContentValues) {
        if (success) logAlbumArtUpdateSuccess(values) else logAlbumArtUpdateFailure(values)
    }
    fun logUpdateFailure(audio: Audio, values: ContentValues) {
        Log.e(DbLogTag.TAG_UPDATE.toString(), "Güncellenemeyen dosya = $audio Güncellenemeyen veriler = $values")
    }
    /**
     * Used when no Audio or no values are given, so neither can be printed.
     */
    fun logUpdateAllFailure() {
        Log.e(DbLogTag.TAG_UPDATE.toString(), "Bütün dosyalar güncellenemedi. Güncellenen veriler = null")
    }
    fun logAlbumArtUpdateFailure(values: ContentValues) {
        Log.e(DbLogTag.TAG_UPDATE.toString(), "Album art güncellenemedi. Güncellenen veriler = $values")
    }
    fun logUpdateSuccess(audio: Audio, values: ContentValues) {
        Log.i(DbLogTag.TAG_UPDATE.toString(), "Güncellenen dosya = $audio Güncellenen veriler = $values")
    }
    fun logAlbumArtUpdateSuccess(values: ContentValues) {
        Log.i(DbLogTag.TAG_UPDATE.toString(), "Album art güncellendi. Güncellenen veriler = $values")
    }

    /*
     Alma
     */
    fun logNewAudio(audio: Audio) {
        // The only method logging under TAG_GET, at info level.
        Log.i(DbLogTag.TAG_GET.toString(), "Yeni dosya = $audio")
    }
}
