/*
 * Inflates activity_main without a parent and keeps its root and its toolbar. The private
 * constructor leaves inflate as the only way to build one.
 */
package com.tordavio.cats.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.tordavio.cats.R

/** The view binding of layout activity_main, with what MainActivity uses. */
class ActivityMainBinding private constructor(val root: View, val toolbar: Toolbar) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false)
            return ActivityMainBinding(root, root.findViewById(R.id.toolbar))
        }
    }
}
