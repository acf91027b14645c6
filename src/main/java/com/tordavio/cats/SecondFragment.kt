/*
 * The second cat screen: shows fragment_second and hands 2 to playSound.
 */
package com.tordavio.cats

class SecondFragment : SoundFragment(R.layout.fragment_second, 2)
