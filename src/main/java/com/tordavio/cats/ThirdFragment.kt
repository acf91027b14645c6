/*
 * The third cat screen: shows fragment_third and hands 3 to playSound.
 */
package com.tordavio.cats

class ThirdFragment : SoundFragment(R.layout.fragment_third, 3)
