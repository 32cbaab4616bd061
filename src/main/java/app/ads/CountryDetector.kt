package app.ads

import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import java.util.Locale

object CountryDetector {


    private fun getLocaleCountry(context: Context): String? {
        return try {
            // Any exception here, such as a missing first locale, yields null, so detection falls
            // through to the default.
            val iso = context.resources.configuration.getLocales()[0].country
            Log.d("CountryDetector", "detectLocaleCountry: $iso")
            iso
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Gets the network country from [android.telephony.TelephonyManager].
     *
     * @return the network country code, null if it can't be read
     */
    private fun getNetworkCountry(context: Context): String? {
        // Any failure reading the service yields null, so detection moves on to the next source.
        return try {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            Log.d("CountryDetector", "detectNetworkCountry: ${telephonyManager.networkCountryIso}")
            // This can be an empty string, for example when not registered on a network. The
            // caller treats blank the same as null.
            telephonyManager.networkCountryIso
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Gets the SIM country from [android.telephony.TelephonyManager].
     *
     * @return the SIM country code, null if it can't be read
     */
    private fun getSimCountry(context: Context): String? {
        return try {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            Log.d("CountryDetector", "detectSIMCountry: ${telephonyManager.simCountryIso}")
            // This can be an empty string, for example with no SIM. The caller treats blank the
            // same as null.
            telephonyManager.simCountryIso
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Detects country in order as follows:
     *1. [android.telephony.TelephonyManager.getSimCountryIso]
     *2. [android.telephony.TelephonyManager.getNetworkCountryIso]
     *3. [Locale.getCountry]
     *4. [defaultCountryIsoCode]
     * @return the country code in lower case
     */
    @JvmStatic
    fun detectCountryIso(context: Context, defaultCountryIsoCode: String): String {
        var iso = getSimCountry(context)
        // Lowercasing with Locale.US keeps the result independent of the device locale, for
        // example the Turkish dotted i.
        if (!iso.isNullOrBlank()) return iso.lowercase(Locale.US)
        iso = getNetworkCountry(context)
        if (!iso.isNullOrBlank()) return iso.lowercase(Locale.US)
        iso = getLocaleCountry(context)
        // The default is lowercased too, so every return value is lowercase.
        return if (!iso.isNullOrBlank()) iso.lowercase(Locale.US) else defaultCountryIsoCode.lowercase(
            Locale.US
        )
    }

    @JvmStatic
    fun getSystemLanguage(): String {
        // This is the language of the default locale, not the SIM or network country.
        return Locale.getDefault().language
    }

}
