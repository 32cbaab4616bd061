/*
 * Dialog that lists recently created sticker packs in pages of PAGE_SIZE and reports the chosen
 * pack, or a request to create a new one, to a PackSelectListener. It has to be opened through
 * showWithListener, because onCreateDialog checks for a listener, and activity is set in onAttach
 * only when the host is a FragmentActivity. Pages are fetched on a background executor and then
 * added to packsList and the adapter on the UI thread, and the scroll listener asks for further
 * pages only while the last fetch returned packs.
 */
package alpha.sticker.maker

import app.ads.EndlessScrollListener
import alpha.sticker.model.StickerPack
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import alpha.draw.store.AppExecutors
import app.drarevio.PackListAdapter

class PackSelectDialog : DialogFragment() {

    interface PackSelectListener {
        fun onPackSelected(pack: StickerPack)
        fun onCreateRequested()
    }

    companion object {
        private const val PAGE_SIZE = 20
    }

    /**
     * Held only in memory and set by showWithListener before show, so a dialog created without
     * that call has none.
     */
    private var listener: PackSelectListener? = null
    private lateinit var activity: FragmentActivity
    private lateinit var packsRecyclerView: RecyclerView
    private lateinit var packAdapter: PackListAdapter
    private lateinit var packsList: ArrayList<StickerPack>
    private lateinit var progressBar: ProgressBar
    /**
     * Set true after any non-empty page and false after an empty one; the scroll listener checks
     * it before loading more.
     */
    private var hasMorePacks = false
    private lateinit var endlessScrollEventListener: EndlessScrollListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no listener there is nobody to report a choice to, so an empty dialog is returned
        // that dismisses itself as soon as it shows.
        if (listener == null) {
            return AlertDialog.Builder(activity).create().apply {
                setOnShowListener { dismiss() }
            }
        }
        val headerView = View.inflate(context, R.layout.dialog_select_pack_header, null)
        val createButton = headerView.findViewById<MaterialButton>(R.id.b_create_pack)
        
        val contentView = View.inflate(context, R.layout.dialog_select_pack, null)
        progressBar = contentView.findViewById(R.id.progressBar)
        packsRecyclerView = contentView.findViewById(R.id.packsRecyclerView)
        
        val builder = AlertDialog.Builder(contentView.context)
        builder.setCustomTitle(headerView)
        builder.setView(contentView)
        builder.setNegativeButton(android.R.string.cancel, DismissClickListener())
        
        val dialog = builder.create()
        // Both the create button and a pack click call the listener first and then dismiss, so the
        // listener runs while the dialog is still showing.
        createButton.setOnClickListener {
            listener?.onCreateRequested()
            dialog.dismiss()
        }

        packsList = ArrayList()
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        packAdapter = PackListAdapter(
            activity, packsList, object : PackListAdapter.OnPackClickListener {
                override fun onPackClick(pack: StickerPack) {
                    listener?.onPackSelected(pack)
                    dialog.dismiss()
                }
            })
        packsRecyclerView.adapter = packAdapter
        packsRecyclerView.layoutManager = layoutManager
        endlessScrollEventListener = object : EndlessScrollListener(layoutManager, 2) {
            override fun onFirstVisibleChanged(firstVisibleItem: Int, recyclerView: RecyclerView) {}

            override fun onLoadMore(page: Int, recyclerView: RecyclerView) {
                // Once an empty page has been seen, later scroll events load nothing.
                if (hasMorePacks) {
                    loadPage(true, page)
                }
            }
        }
        packsRecyclerView.addOnScrollListener(endlessScrollEventListener)
        // The first page starts at offset 0; it replaces any list contents and scrolls back to the
        // top.
        loadPage(false, 0)
        return dialog
    }


    fun showWithListener(fragmentManager: FragmentManager, tag: String?, listener: PackSelectListener) {
        this.listener = listener
        super.show(fragmentManager, tag)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentActivity) {
            activity = context
        }
    }

    internal class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private fun loadPage(append: Boolean, page: Int) {
        // Offsets count packs, not pages: appending page 2 starts at 2 * 20 = 40, while a
        // non-append load always starts at 0 whatever page is passed.
        val offset = if (append) (page * PAGE_SIZE) else 0
        showProgressBar()
        AppExecutors.RunnableTask.create().executeAll(Runnable {
            val packs = AppExecutors.getInstance().getRecentlyCreatedPacks(
                activity, offset.toLong(), PAGE_SIZE, AppExecutors.LastCreatedType.LAST_STICKER_CREATED)
            // An empty result only hides the progress bar, and the list keeps what it already
            // shows.
            if (packs.isEmpty()) {
                hasMorePacks = false
                activity.runOnUiThread {
                    hideProgressAfterEmpty()
                }
                return@Runnable
            }
            hasMorePacks = true
            activity.runOnUiThread {
                // The clear, add and notify run together in one UI-thread block, so the adapter is
                // told about exactly the rows just added.
                synchronized(packsList) {
                    if (!append) {
                        packsList.clear()
                        scrollToTop()
                    }
                    packsList.addAll(packs)
                    notifyPacksChanged(append, offset, packs)
                }
            }
        })
    }

    private fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        progressBar.visibility = View.INVISIBLE
    }

    private fun scrollToTop() {
        packsRecyclerView.scrollToPosition(0)
    }

    private fun notifyPacksChanged(append: Boolean, offset: Int, packs: ArrayList<StickerPack>) {
        // An append inserts only the new page's range at its offset, while a fresh load rebinds
        // the whole list.
        if (append) {
            packAdapter.notifyItemRangeInserted(offset, packs.size)
        } else {
            packAdapter.notifyDataSetChanged()
        }
        hideProgressBar()
    }

    private fun hideProgressAfterEmpty() {
        hideProgressBar()
    }
}
