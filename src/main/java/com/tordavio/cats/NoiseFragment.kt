/*
 * The noise screen: shows fragment_noise and hands 4 to playSound.
 */
package com.tordavio.cats

class NoiseFragment : SoundFragment(R.layout.fragment_noise, 4)
