/*
 * Builds a title bar row by inflating a layout, setting its title and more icon, wiring both
 * buttons to onListener, and appending the row to llToolBar.
 */
package com.tu.xing.views

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.tu.xing.R

class TopBar {
    constructor(
        layoutInflater: LayoutInflater,
        llToolBar: LinearLayout,
        name: String,
        more: Boolean = false,
        icon: Int = R.drawable.circle,
        onListener: (Int) -> Unit
    ) {
        val view = layoutInflater.inflate(R.layout.item_view_topbar, null)
        // onListener receives 1 for close and 2 for more, so callers branch on that code.
        view.findViewById<MaterialButton>(R.id.itTopClose).setOnClickListener { onListener(1) }
        view.findViewById<MaterialButton>(R.id.itTopMore)
            .apply {
                // INVISIBLE hides the more button but keeps its space in the row, and its click
                // listener is still set.
                visibility = if (more) View.VISIBLE else View.INVISIBLE
                setOnClickListener { onListener(2) }
                setIconResource(icon)
            }
        view.findViewById<TextView>(R.id.itTopText).text = name
        llToolBar.addView(view)
    }
}
