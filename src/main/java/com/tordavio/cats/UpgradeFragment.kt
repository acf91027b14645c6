/*
 * The upgrade screen: its buy button calls MainActivity.doUpgrade, and every resume calls
 * doPreparePayment, so the host must always be MainActivity.
 */
package com.tordavio.cats

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

class UpgradeFragment : Fragment(R.layout.fragment_upgrade) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.buy).setOnClickListener { (activity as MainActivity).doUpgrade() }
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).doPreparePayment()
    }
}
