// Stand-in for com.zebrostudio.rxlowpoly.Quality (RxLowpoly, not served): how fine the low-poly mesh is.
package com.zebrostudio.rxlowpoly

enum class Quality(internal val cells: Int) {
    VERY_LOW(8), LOW(16), MEDIUM(32), HIGH(64), VERY_HIGH(128)
}
