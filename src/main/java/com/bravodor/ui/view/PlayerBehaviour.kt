/*
 * Slides a CoordinatorLayout child down off the screen. Vertical nested scrolls shift its
 * translationY by each scroll delta, kept between zero and its height, so scrolling down hides it
 * and scrolling up brings it back; any Snackbar layout change pushes it fully off at once.
 */
package com.bravodor.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.snackbar.Snackbar

/**
 * This behavior moves the player out of view while the user scrolls vertically, and hides it
 * when a Snackbar changes.
 */
class PlayerBehaviour<V: View>(context: Context, attrs: AttributeSet):
        CoordinatorLayout.Behavior<V>(context, attrs) {
    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: V, directTargetChild: View,
                    target: View, axes: Int, type: Int): Boolean {
        // Only a pure vertical scroll is accepted, so later pre-scroll calls come only from
        // vertical scrolls.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: V, target: View, dx: Int, dy: Int,
            consumed: IntArray, type: Int) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)

        // With height 100 and translationY 90, dy 30 gives 120, clamped to 100; dy -40 from 0
        // clamps to 0.
        child.translationY = Math.max(0f, Math.min(child.height.toFloat(), child.translationY + dy))
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        return dependency is Snackbar.SnackbarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: V, dependency: View): Boolean {
        // Returning true tells the CoordinatorLayout that the child's position changed.
        child.translationY = child.height.toFloat()

        return true
    }
}
