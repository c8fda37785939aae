/*
 * Pairs a chip's display name with a pay flag that is false by default.
 */
package com.tu.xing.bean

class HomeChip(
    val name: String,
    val pay : Boolean = false
)
