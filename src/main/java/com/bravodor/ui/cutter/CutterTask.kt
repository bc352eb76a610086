/*
 * Wraps a no-argument function as a Runnable, and each run() calls it once.
 */
package com.bravodor.ui.cutter

class CutterTask(private val target: () -> Unit): Runnable {
    override fun run() {
        target.invoke()
    }
}
