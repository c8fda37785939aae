package com.tu.xing.util.sumiao

import android.graphics.Bitmap
import android.graphics.Color

import com.tu.xing.util.image.Utils

class SecondSketchFilter {//图像转素描
    /**
     * Pencil sketch: the picture is made grey, a copy of the grey is inverted and box-blurred, and
     * the two are blended with colour dodge (grey * 255 / (255 - blurred)). Flat areas come out
     * white and edges stay dark. Alpha is kept.
     */
    fun getSimpleSketch(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val grey = IntArray(pixels.size) { Utils.grey(pixels[it]) }
        val inverted = IntArray(grey.size) { 255 - grey[it] }
        val blurred = boxBlur(inverted, w, h, RADIUS)
        for (i in pixels.indices) {
            val b = blurred[i]
            val v = if (b >= 255) 255 else minOf(255, grey[i] * 255 / (255 - b))
            pixels[i] = Color.argb(Color.alpha(pixels[i]), v, v, v)
        }
        return Utils.newBitmap(pixels, w, h)
    }

    /** Box blur of one channel, done as a horizontal pass then a vertical one; edges are clamped. */
    private fun boxBlur(src: IntArray, w: Int, h: Int, radius: Int): IntArray {
        val tmp = IntArray(src.size)
        val out = IntArray(src.size)
        val count = 2 * radius + 1
        for (y in 0 until h) {
            val row = y * w
            var sum = 0
            for (k in -radius..radius) sum += src[row + k.coerceIn(0, w - 1)]
            for (x in 0 until w) {
                tmp[row + x] = sum / count
                sum += src[row + (x + radius + 1).coerceAtMost(w - 1)] - src[row + (x - radius).coerceAtLeast(0)]
            }
        }
        for (x in 0 until w) {
            var sum = 0
            for (k in -radius..radius) sum += tmp[k.coerceIn(0, h - 1) * w + x]
            for (y in 0 until h) {
                out[y * w + x] = sum / count
                sum += tmp[(y + radius + 1).coerceAtMost(h - 1) * w + x] - tmp[(y - radius).coerceAtLeast(0) * w + x]
            }
        }
        return out
    }

    companion object {
        private const val RADIUS = 5
    }
}
