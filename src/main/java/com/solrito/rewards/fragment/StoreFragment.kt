/*
 * Shows a two-column grid of vouchers and the user's point total. Each time the fragment starts,
 * it empties the shared adapter and starts two independent Firestore reads, one for Specials and
 * one for Vouchers. Each completion callback appends in-stock items to the same adapter, so both
 * lists end up mixed in whatever order the reads finish. The points label is refreshed on resume
 * from the milestone held by MainActivity.
 */
package com.solrito.rewards.fragment

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.AppRepository
import app.data.Milestone
import app.data.Voucher
import app.rewards.dialog.SpacingItemDecoration
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import com.solrito.rewards.IdRes
import com.solrito.rewards.LayoutRes
import com.solrito.rewards.MainActivity
import com.solrito.rewards.StringRes
import com.solrito.rewards.adapter.VoucherAdapter

class StoreFragment : Fragment(LayoutRes.fragment_store) {
    private lateinit var pointView: AppCompatTextView

    /**
     * Created once per fragment instance rather than per view, so the same adapter is reattached
     * whenever the view is rebuilt, and it is the one getAdapter returns.
     */
    private val adapter =
        VoucherAdapter(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        pointView = view.findViewById(IdRes.store_pointView)

        // Initialize RecyclerView
        val recyclerView: RecyclerView = view.findViewById(IdRes.store_voucherList)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(SpacingItemDecoration())
        recyclerView.layoutManager = GridLayoutManager(view.context, 2)
        recyclerView.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        val milestone = MainActivity.myMilestone
        // Without a milestone or phone number, an empty string is used instead, so the specials
        // read still runs.
        val phoneNumber = if (milestone != null && milestone.phoneNumber != null)
            milestone.phoneNumber!! else ""

        // onStart runs again each time the fragment returns to the foreground, so the list is
        // emptied first; otherwise every return would append the same vouchers again.
        adapter.clearAll()

        // Specials not yet claimed by this phone number, kept in claimedNumbers without its 0 or 60
        val claimedNumber = AppRepository.claimedNumber(phoneNumber)
        AppRepository.APPDATA
            .collection("Specials")
            .get()
            .addOnCompleteListener { onSpecialsLoaded(it, claimedNumber) }

        AppRepository.APPDATA
            .collection("Vouchers")
            .get()
            .addOnCompleteListener(::onVouchersLoaded)
    }

    override fun onResume() {
        super.onResume()

        val milestone: Milestone? = MainActivity.myMilestone
        // If no milestone is loaded yet, the label keeps whatever text it already had.
        if(milestone != null){
            pointView.text = getString(StringRes.points)
                .format(milestone.getExactPoints())
        }
    }

    /**
     * A failed or empty read is dropped silently here, unlike the vouchers read, which shows a
     * toast on failure.
     */
    private fun onSpecialsLoaded(task: Task<QuerySnapshot>, claimedNumber: String) {
        if(task.isSuccessful && task.result != null){
            task.result!!.forEach {
                val voucher = it.toObject(Voucher::class.java)
                // Vouchers out of stock or claimed by this number are dropped; the document id is
                // set only for those shown.
                if(voucher.hasStock() && !voucher.claimedNumbers.contains(claimedNumber)){
                    voucher.documentId = it.reference.id
                    adapter.addVoucher(voucher)
                }
            }
        }
    }

    private fun onVouchersLoaded(task: Task<QuerySnapshot>) {
        if(task.isSuccessful && task.result != null){
            task.result!!.forEach {
                val voucher = it.toObject(Voucher::class.java)
                // Regular vouchers are filtered only by stock, with no claimed-number check.
                if(voucher.hasStock()){
                    voucher.documentId = it.reference.id
                    adapter.addVoucher(voucher)
                }
            }
        } else {
            Toast.makeText(
                context ?: return, "No voucher is available for the moment",
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns the same adapter instance that onStart refills.
     */
    fun getAdapter(): VoucherAdapter
        = adapter

}
