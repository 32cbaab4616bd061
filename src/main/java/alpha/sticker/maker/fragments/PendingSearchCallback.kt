package alpha.sticker.maker.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener

class PendingSearchCallback(
    private val term: String,
    private val fragmentManager: FragmentManager
) : FragmentOnAttachListener {

    override fun onAttachFragment(fm: FragmentManager, f: Fragment) {
        // Every fragment except a CommunityFragment is ignored; an attaching CommunityFragment
        // receives the stored term.
        if (f is CommunityFragment) {
            f.searchCommunity(term)
            fragmentManager.removeFragmentOnAttachListener(this)
        }
    }
}
