/*
 * Sets Robolectric shadows so the active network reports Wi-Fi transport and the battery reports
 * charging, for tests of code that checks these conditions.
 */
package app.brarolor.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Puts the device on Wi-Fi and on the charger. */
fun plugIn(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
    // Attaches the Wi-Fi capabilities to the current active network, so code that queries that
    // network sees Wi-Fi.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    shadowOf(context.getSystemService(BatteryManager::class.java)!!).setIsCharging(true)
}
