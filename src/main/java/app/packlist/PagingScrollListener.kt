package app.packlist

import app.ads.EndlessScrollListener

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PagingScrollListener(gridLayoutManager: LinearLayoutManager,private val fragment: CommunityPackListFragment) : EndlessScrollListener(gridLayoutManager,1){
    override fun onFirstVisibleChanged(firstVisibleItem: Int, view: RecyclerView?) {
    }

    /**
     * The page number is unused; once the fragment has no more links or stickers, scrolling
     * fetches nothing.
     */
    override fun onLoadMore(page: Int, view: RecyclerView?) {
        // load the next packs while there are more links or stickers to fetch
        if(fragment.moreLinks || fragment.moreStickers){
            fragment.loadStickerPacks()
        }
    }
}
