// Stand-in for com.zebrostudio.rxlowpoly.RxLowpoly (not served): builds a low-poly picture from a grid of
// points, each cell split into two triangles filled with the input colour at the triangle's centroid.
package com.zebrostudio.rxlowpoly

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

class RxLowpoly private constructor() {
    private var input: Bitmap? = null
    private var quality = Quality.MEDIUM

    fun input(bitmap: Bitmap): RxLowpoly = apply { input = bitmap }

    fun quality(quality: Quality): RxLowpoly = apply { this.quality = quality }

    /** Returns a new ARGB_8888 bitmap of the input's size; the input is left unchanged. */
    fun generate(): Bitmap {
        val src = input ?: throw IllegalStateException("no input bitmap")
        val w = src.width
        val h = src.height
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val step = maxOf(2, minOf(w, h) / quality.cells)
        val xs = grid(w, step)
        val ys = grid(h, step)
        val paint = Paint().apply { style = Paint.Style.FILL }
        val path = Path()
        for (j in 0 until ys.size - 1) {
            for (i in 0 until xs.size - 1) {
                val x0 = xs[i]; val x1 = xs[i + 1]; val y0 = ys[j]; val y1 = ys[j + 1]
                triangle(canvas, src, path, paint, x0, y0, x1, y0, x0, y1)
                triangle(canvas, src, path, paint, x1, y0, x1, y1, x0, y1)
            }
        }
        return out
    }

    private fun grid(size: Int, step: Int): IntArray {
        val points = ArrayList<Int>()
        var p = 0
        while (p < size) { points.add(p); p += step }
        if (size - points.last() < step / 2 && points.size > 1) points[points.size - 1] = size else points.add(size)
        return points.toIntArray()
    }

    private fun triangle(
        canvas: Canvas, src: Bitmap, path: Path, paint: Paint,
        ax: Int, ay: Int, bx: Int, by: Int, cx: Int, cy: Int
    ) {
        val mx = ((ax + bx + cx) / 3).coerceIn(0, src.width - 1)
        val my = ((ay + by + cy) / 3).coerceIn(0, src.height - 1)
        paint.color = src.getPixel(mx, my)
        path.reset()
        path.moveTo(ax.toFloat(), ay.toFloat())
        path.lineTo(bx.toFloat(), by.toFloat())
        path.lineTo(cx.toFloat(), cy.toFloat())
        path.close()
        canvas.drawPath(path, paint)
    }

    companion object {
        @JvmStatic
        fun with(context: Context): RxLowpoly = RxLowpoly()
    }
}
