/*
 * Wraps a Kotlin function as a Runnable that calls it when run.
 */
package com.bravodor.ui.library.fragment

class FunctionRunnable(private val function: ()->Unit): Runnable {

    override fun run() {
        function.invoke()
    }
}
