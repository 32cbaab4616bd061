package alpha.sticker.maker

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import alpha.draw.store.CommunityDao
import alpha.sticker.maker.BaseActivity.ActivityAsyncTask

class SettingsActivity : InterstitialActivity() {
  override fun hideProgress() {}

  override fun showProgress() {}

  /*
  * Object on which preferences modifications of interest are stored.
  * The key is the preference key and the value the new value,
  * a value of null means undefined.
  * This map is stored in a bundle when the activity is relaunched
  * in order not to lose its state.
  */
  private val prefValues = HashMap<String, Any?>()
  /*
  * Flag indicating whether the list of community packs with blocked URLs has been altered (including items that were re-allowed after been blocked).
   */
  private var blockedPacksDirty = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)
    // Display the fragment as the main content.
    if (savedInstanceState == null) {
      supportFragmentManager
          .beginTransaction()
          .replace(R.id.settings, BlockedPacksFragment())
          .commit()
      // Captured once as the baseline for sendResult; on recreation the bundle restores it, so
      // re-reading here would erase a change the user already made.
      prefValues["child-friendly"] =
          APP_PREFERENCES.getBoolean("child-friendly", isChildFriendlyByDefault)
      blockedPacksDirty = false
    } else {
      for (k in savedInstanceState.keySet()) {
        if ("child-friendly" == k) {
          prefValues[k] = savedInstanceState.getBoolean(k)
        } else if ("is-blocked-packs-dirty" == k) {
          blockedPacksDirty = savedInstanceState.getBoolean(k, false)
        }
      }
      // A result set by the previous instance does not survive recreation, so it is rebuilt from
      // the restored state.
      sendResult()
    }
    // Toolbar init.
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    if (supportActionBar != null) {
      supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
    /*
    * Manage window insets: the toolbar gets the top padding, the "settings" layout the bottom one.
    */
    val vSettings = findViewById<FrameLayout>(R.id.settings)
    ViewCompat.setOnApplyWindowInsetsListener(toolbar) { v, windowInsets ->
      applyWindowInsets(vSettings, v, windowInsets)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Keys in prefValue only contain "child-friendly" keys.
    for ((key, value) in prefValues) {
      if ("child-friendly" == key) {
        // The cast never sees null here because this key is only filled from getBoolean.
        outState.putBoolean(key, value as Boolean)
      }
    }
    outState.putBoolean("is-blocked-packs-dirty", blockedPacksDirty)
  }

  fun sendResult() {
    val data = Intent()
    data.putExtra(
        "child-friendly",
        prefValues["child-friendly"] != APP_PREFERENCES.getBoolean(
            "child-friendly",
            isChildFriendlyByDefault
        )
    )
    // The result is RESULT_OK when any boolean extra is true; otherwise RESULT_CANCELED is set,
    // still carrying the same extras.
    data.putExtra("is-blocked-packs-dirty", this.blockedPacksDirty)
    (data.extras?.keySet() ?: emptySet()).any { data.getBooleanExtra(it, false) }.let { hasResult ->
      setResult(if (hasResult) RESULT_OK else RESULT_CANCELED, data)
    }
  }

  /**
   * Refreshes the fragments and the result when the blocked packs list has changed.
   */
  override fun onActivityResultSupport(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResultSupport(requestCode, resultCode, data)
    when (requestCode) {
      // Matches the request code passed in onPreferenceTreeClick.
      100 -> {
        if (data != null && data.getBooleanExtra("is-blocked-packs-dirty", false)) {
          blockedPacksDirty = true
          /*
          * Inform relevant fragments that the community pack blocklist may have changed.
          */
          refreshFragments()
          sendResult()
        }
      }
    }
  }

  private fun refreshFragments() {
    // Skip when the activity is finishing.
    if (!isFinishing()) {
      val fragments = supportFragmentManager.fragments
      for (fragment in fragments) {
        if (fragment is BlockedPacksFragment) {
          fragment.refreshBlockedPacksSummary()
        }
      }
    }
  }

  /**
   * Fragment that manages user preferences.
   */
  class BlockedPacksFragment : PreferenceFragmentCompat(),
      SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
      when (preference.key) {
        "blocked-packs" -> {
          // Null once the fragment is detached; nothing is started then.
          val activity = getActivity() as SettingsActivity?
          if (activity != null) {
            val intent = Intent(activity, BlockedSharedLinksActivity::class.java)
            activity.startActivityCheckingInterstitial(
                intent,
                100
            )
          }
        }

        else -> {}
      }
      return super.onPreferenceTreeClick(preference)
    }

    override fun onPause() {
      super.onPause()
      val sharedPreferences = preferenceManager.sharedPreferences
      sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Listening only while resumed; a change made elsewhere while paused does not update the
     * result until another change arrives.
     */
    override fun onResume() {
      super.onResume()
      val sharedPreferences = preferenceManager.sharedPreferences
      sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
      // Only this key affects the result; other preference changes are ignored.
      if (listOf("child-friendly").indexOf(key) != -1) {
        val activity = getActivity() as SettingsActivity?
        activity?.sendResult()
      }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
      // Must name the same file as APP_PREFERENCES, or the switch would write where sendResult
      // never reads.
      preferenceManager.setSharedPreferencesName("alpha.sticker.maker")
      setPreferencesFromResource(R.xml.main_preferences, rootKey)
      updateChildFriendlyPreference()
      refreshBlockedPacksSummary()
    }

    private fun updateChildFriendlyPreference() {
      val childFriendlyPref = findPreference<SwitchPreferenceCompat>("child-friendly")
      childFriendlyPref?.isEnabled = (
          APP_PREFERENCES.getBoolean("child-friendly-change-allowed", true))
      if (childFriendlyPref!= null && childFriendlyPref.isEnabled) {
        return
      }
      if (childFriendlyPref == null) {
        return
      }
      /*
      * Append the supervisor approval note to both summaries.
      */
      var onSummary = childFriendlyPref.context.getString(R.string.child_friendly_summary_on)
      var offSummary = childFriendlyPref.context.getString(R.string.child_friendly_summary_off)
      val attention = childFriendlyPref.context.getString(R.string.needs_supervisor_approval)
      onSummary += " $attention"
      offSummary += " $attention"
      childFriendlyPref.summaryOn = onSummary
      childFriendlyPref.summaryOff = offSummary
    }

    fun refreshBlockedPacksSummary() {
      blockedPacksPref = findPreference<Preference>("blocked-packs")
      // Kept disabled until the count is known, and it stays disabled when the count is zero.
      blockedPacksPref?.isEnabled = false
      val activity = getActivity() as SettingsActivity?
      if (activity != null) {
        val theFragment = this
        // Count the blocked packs in the background, then update the summary on the UI thread.
        ActivityAsyncTask.factory.create(activity).execute {
          val count = theFragment.countBlockedPacks(activity)
          activity.runOnUiThread {
            applyBlockedPacksSummary(
                count,
                theFragment
            )
          }
        }
      }
    }

    private var blockedPacksPref: Preference? = null

    private fun countBlockedPacks(activity: Context): Int {
      val dao = CommunityDao(activity)
      dao.openReadableDatabase()
      return dao.countBlockedLinks()
          .toInt()
    }

    private fun applyBlockedPacksSummary(count: Int, theFragment: BlockedPacksFragment) {
      if (count == 0) {
        theFragment.blockedPacksPref?.setSummary(theFragment.getResources().getString(R.string.blocked_packs_summary_zero))
        theFragment.blockedPacksPref?.setEnabled(false)
      } else {
        theFragment.blockedPacksPref?.summary =
            theFragment.getResources().getQuantityString(R.plurals.blocked_packs_summary, count, count)
        theFragment.blockedPacksPref?.isEnabled = true
      }
    }
  }

  companion object ChildFriendlyDefaults {
    // Read through the current application each time, so it is the file object that the
    // preference screen writes (a test host starts a new application for every test).
    private val APP_PREFERENCES: SharedPreferences
      @JvmName("currentAppPreferences") get() =
        MyApplication.getAppContext().getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
    @JvmStatic
    fun getAPP_PREFERENCES(): SharedPreferences{
      return APP_PREFERENCES
    }
    val isChildFriendlyByDefault: Boolean
      get() {
        // A missing key means child-friendly is off by default.
        return getAPP_PREFERENCES().getBoolean("child-friendly-supervised-def", false)
      }

    private fun applyWindowInsets(
        vSettings: FrameLayout,
        v: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
      val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
      v.setPaddingRelative(insets.left, insets.top, insets.right, 0)
      vSettings.setPaddingRelative(insets.left, 0, insets.right, insets.bottom)
      // Consuming the insets keeps them from reaching child views, which would otherwise pad them
      // again.
      return WindowInsetsCompat.CONSUMED
    }
  }
}
