/*
 * Calls audioDB.loadAudios() once on a background thread and discards its result.
 */
package com.bravodor.ui.task

import android.os.AsyncTask
import com.bravodor.db.database.AudioDB

class ClearAudioTask(private val audioDB: AudioDB) :AsyncTask<Void, Void, Void?>() {
    override fun doInBackground(vararg params: Void?): Void? {
        this.audioDB.loadAudios()
        return null
    }
}
