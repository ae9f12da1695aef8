/*
 * Lists the app's articles in a RecyclerView, fed by a Firestore snapshot listener on the
 * "Articles" collection. The adapter is created in onViewCreated, the listener is registered in
 * onStart and removed in onDestroyView. Each snapshot adds only the documents reported as ADDED,
 * converted to LinkPreview.
 */
package com.solrito.rewards.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.toObject
import com.solrito.rewards.R
import com.solrito.rewards.adapter.LinkAdapter
import app.data.AppRepository
import app.data.LinkPreview
import app.rewards.dialog.SpacingItemDecoration

class NewsFragment : Fragment(R.layout.fragment_news) {

    lateinit var adapter: LinkAdapter
    private var registration: ListenerRegistration? = null

    /**
     * A null or empty snapshot, including one that comes with an error, is only logged, and error
     * is not inspected.
     */
    private fun onArticlesLoaded(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
        if (value == null || value.isEmpty) {
            Log.d("Milestone", "No Articles")
            return
        }
        // The first snapshot reports every document as ADDED, and later snapshots report only
        // changes. MODIFIED and REMOVED changes are ignored, so edits and deletions do not show
        // until the view is rebuilt.
        for (doc in value.documentChanges) {
            if (doc.type == DocumentChange.Type.ADDED) {
                val link = doc.document.toObject<LinkPreview>()
                adapter.addLink(link)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The listener of this view stays until the view is destroyed, so no second one is
        // registered, because it would add every article again.
        if (registration != null) return
        registration = AppRepository.APPDATA.collection("Articles")
            .orderBy(FieldPath.documentId(), Query.Direction.DESCENDING)
            .addSnapshotListener { value, error -> onArticlesLoaded(value, error) }
    }

    override fun onDestroyView() {
        registration?.remove()
        // Resetting to null lets the next onStart, after the view is recreated, register a new
        // listener that fills the new adapter.
        registration = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val board = view.findViewById<RecyclerView>(R.id.article_newsBoard)
        board.setHasFixedSize(true)
        val divider = SpacingItemDecoration()
        board.addItemDecoration(divider)
        board.layoutManager = LinearLayoutManager(view.context)
        // A new, empty adapter is made for each view, and only the snapshot listener fills it.
        adapter = LinkAdapter(this)
        board.adapter = adapter
    }
}
