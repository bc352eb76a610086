package com.bravodor.ui.equalizer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A round knob for the equalizer's bass and 3D effects. Its progress runs over the steps
 * 0..MAX_STEPS along a 270 degree arc starting at the lower left; dragging turns it.
 */
class AnalogController @JvmOverloads constructor(
	context : Context,
	attrs : AttributeSet? = null
) : View(context, attrs) {

	interface OnProgressChangedListener {
		fun onProgressChanged(progress : Int)
	}

	var label = ""

	val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
	val circlePaint2 = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
	val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = Color.LTGRAY
		style = Paint.Style.STROKE
		strokeWidth = 6f
		strokeCap = Paint.Cap.ROUND
	}
	val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		color = Color.WHITE
		textAlign = Paint.Align.CENTER
		textSize = 14 * resources.displayMetrics.scaledDensity
	}

	var progress = 0
		set(value) {
			// Values outside 0..MAX_STEPS are clamped, whether they come from touch or from code.
			field = value.coerceIn(0, MAX_STEPS)
			invalidate()
		}

	private var listener : OnProgressChangedListener? = null

	fun setOnProgressChangedListener(listener : OnProgressChangedListener) {
		this.listener = listener
	}

	override fun onDraw(canvas : Canvas) {
		super.onDraw(canvas)
		val centerX = width / 2f
		// The knob is centred in the space above the label, which takes 1.5 text heights.
		val centerY = (height - textPaint.textSize * 1.5f) / 2f
		val radius = min(centerX, centerY) * 0.8f
		if (radius <= 0f)
			return

		canvas.drawCircle(centerX, centerY, radius, circlePaint)

		// The arc shows how far the knob is turned.
		val sweep = SWEEP_DEGREES * progress / MAX_STEPS
		// The sweep runs from 0 at progress 0 to 270 at MAX_STEPS.
		canvas.drawArc(centerX - radius, centerY - radius, centerX + radius, centerY + radius,
			START_DEGREES, sweep, false, linePaint)

		// A dot on the knob marks its position.
		val angle = Math.toRadians((START_DEGREES + sweep).toDouble())
		val markX = centerX + radius * 0.7f * cos(angle).toFloat()
		val markY = centerY + radius * 0.7f * sin(angle).toFloat()
		canvas.drawCircle(markX, markY, radius * 0.12f, circlePaint2)

		canvas.drawText(label, centerX, height - textPaint.textSize * 0.5f, textPaint)
	}

	override fun onTouchEvent(event : MotionEvent) : Boolean {
		when (event.action) {
			MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
				// Keeps a scrolling parent from taking over the drag.
				parent?.requestDisallowInterceptTouchEvent(true)
				val centerX = width / 2f
				val centerY = (height - textPaint.textSize * 1.5f) / 2f
				val degrees = Math.toDegrees(atan2((event.y - centerY).toDouble(), (event.x - centerX).toDouble()))

				// Degrees past the start of the arc, clockwise; the gap below the knob snaps to
				// the nearer end.
				var turned = (degrees - START_DEGREES + 360) % 360
				// Touches in the gap below the knob snap to an end. A touch at 100 degrees is 325
				// past the start, at or beyond the 315 midpoint, so it snaps to 0. A touch at 80
				// degrees is 305 past the start, so it snaps to 270.
				if (turned > SWEEP_DEGREES)
					turned = if (turned < (SWEEP_DEGREES + 360) / 2) SWEEP_DEGREES.toDouble() else 0.0

				// For example, 135 degrees turned gives 9.5 steps, which rounds to 10.
				val newProgress = Math.round(turned * MAX_STEPS / SWEEP_DEGREES).toInt()
				// The listener fires only on a change made by touch, never when progress is set
				// from code.
				if (newProgress != progress) {
					progress = newProgress
					listener?.onProgressChanged(progress)
				}
				return true
			}
		}
		return super.onTouchEvent(event)
	}

	companion object {
		/**
		 * 19 steps give 20 positions, 0 through 19.
		 */
		const val MAX_STEPS = 19
		private const val START_DEGREES = 135f
		private const val SWEEP_DEGREES = 270f
	}
}
