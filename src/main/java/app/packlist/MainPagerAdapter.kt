package app.packlist

import alpha.sticker.maker.giphy.GiphyGridFragment
import alpha.sticker.maker.giphy.KeyPatterns

import androidx.fragment.app.Fragment

import g7.PagerStateAdapter

import alpha.sticker.pixel.AppSettings

class MainPagerAdapter(
    private val mainPagerFragment: MainPagerFragment,
    private val appSettings: AppSettings,
    private var pageListener: PageFragment.PageListener?
) : PagerStateAdapter(mainPagerFragment) {

    /**
     * Four fixed pages: 0 is PageFragment, 2 is Giphy, 3 is the WhatsApp sticker list, and every
     * other position is the community list.
     */
    override fun getItemCount(): Int {
        return 4
    }

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            val pageFragment=PageFragment()
            // The callback is set only when a listener was given.
            pageListener?.let{
                pageFragment.setCallback(it)
            }

            pageFragment
        } else if (position == 2) {
            val fragment=GiphyGridFragment.factory.newInstance(
                if (MainPagerFragment.forceGiphyKey) appSettings.getOrDefault("giphyKey",null) else null,

                if (MainPagerFragment.forceGiphyKeyPatterns) KeyPatterns.CREATOR.create(
                    appSettings.getOrDefault("giphyJS_PATTERN",""),
                    appSettings.getOrDefault("giphyARR_PAT1",""),
                    appSettings.getOrDefault("giphyARR_PAT2",""),
                    appSettings.getOrDefault("giphyARROUND_KEY_PATTERN",""))
                else null)

            fragment.setDownloadCallback(mainPagerFragment.giphyListener)
            fragment.setQueryListener(mainPagerFragment.giphyTextListener)
            fragment
        } else if(position==3) {
            val myStickers=WhatsAppStickerListFragment()
            myStickers.setListener(mainPagerFragment.selectorListener)
            myStickers
        }
        else {
            // Covers position 1 and any other position not matched above.
            CommunityPackListFragment()
        }
    }
}
