/*
 * Supplies the main pager's four pages, creating a new fragment for each requested position and
 * attaching listeners taken from the hosting MainPagerFragment where a page needs them.
 */
package app.packlist

import alpha.sticker.maker.giphy.GiphyGridFragment
import alpha.sticker.maker.giphy.KeyPatterns
import alpha.sticker.maker.fragments.MainPagerFragment

import androidx.fragment.app.Fragment

import androidx.viewpager2.adapter.FragmentStateAdapter

import alpha.sticker.pixel.AppSettings

class MainPagerAdapter(
    private val mainPagerFragment: MainPagerFragment,
    private val appSettings: AppSettings,
    private var pageListener: StickerPackListFragment.Callback?
) : FragmentStateAdapter(mainPagerFragment) {

    /**
     * Four fixed pages: 0 is the My packs list, 2 is Giphy, 3 is the WhatsApp sticker list, and every
     * other position is the community list.
     */
    override fun getItemCount(): Int {
        return 4
    }

    override fun createFragment(position: Int): Fragment {
        // FragmentStateAdapter calls this when a page is first needed, so each call returns a new
        // fragment rather than a cached one.
        return if (position == 0) {
            val pageFragment=StickerPackListFragment()
            // The listener is optional; when null the packs list is created without a callback.
            pageListener?.let{
                pageFragment.setCallback(it)
            }

            pageFragment
        } else if (position == 2) {
            // The stored Giphy key and the four key patterns are read from AppSettings only when
            // the matching MainPagerFragment force flag is set; otherwise null is passed, and a
            // missing pattern defaults to an empty string.
            val fragment=GiphyGridFragment.factory.newInstance(
                if (MainPagerFragment.isForceGiphy) appSettings.getString("giphyKey",null) else null,

                if (MainPagerFragment.forceGiphyKeyPatterns) KeyPatterns.CREATOR.create(
                    appSettings.getString("giphyJS_PATTERN",""),
                    appSettings.getString("giphyARR_PAT1",""),
                    appSettings.getString("giphyARR_PAT2",""),
                    appSettings.getString("giphyARROUND_KEY_PATTERN",""))
                else null)

            fragment.setDownloadCallback(mainPagerFragment.giphyDownloadListener)
            fragment.setQueryListener(mainPagerFragment.giphyTextListener)
            fragment
        } else if(position==3) {
            val myStickers=WhatsAppStickerListFragment()
            myStickers.setListener(mainPagerFragment.fileDownloadListener)
            myStickers
        }
        else {
            CommunityPackListFragment()
        }
    }
}
