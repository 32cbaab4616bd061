package alpha.sticker.maker.fragments

import app.packlist.CommunityPackListFragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener

class PendingSearchCallback(
    private val term: String,
    private val fragmentManager: FragmentManager
) : FragmentOnAttachListener {

    override fun onAttachFragment(fm: FragmentManager, f: Fragment) {
        // Every fragment except a CommunityPackListFragment is ignored; an attaching
        // CommunityPackListFragment receives the stored term.
        if (f is CommunityPackListFragment) {
            f.setSearchQuery(term)
            fragmentManager.removeFragmentOnAttachListener(this)
        }
    }
}
