/*
 * Tracks connectivity as a flag that is set when a network becomes available and cleared when one
 * is lost, meant to be registered with ConnectivityManager.
 */
package app.ads

import android.net.ConnectivityManager
import android.net.Network
import android.util.Log

class NetworkStatusCallback : ConnectivityManager.NetworkCallback() {
    var available : Boolean = false
        private set

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        available = true
        Log.d("NetworkStatus", "The network is now available")
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        available = false
        Log.d("NetworkStatus", "The network has been lost")
    }
}
