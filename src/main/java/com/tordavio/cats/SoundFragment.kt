/*
 * Every sound screen subclasses this, and onResume casts the host to MainActivity, so these
 * screens work only inside that activity.
 */
package com.tordavio.cats

import androidx.fragment.app.Fragment

/** A screen that shows its layout and plays its sound in MainActivity whenever it is shown. */
open class SoundFragment(layout: Int, private val sound: Int) : Fragment(layout) {
    override fun onResume() {
        super.onResume()
        (activity as MainActivity).playSound(sound)
    }
}
