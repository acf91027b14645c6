/*
 * The first cat screen: shows fragment_first and hands 1 to playSound.
 */
package com.tordavio.cats

class FirstFragment : SoundFragment(R.layout.fragment_first, 1)
