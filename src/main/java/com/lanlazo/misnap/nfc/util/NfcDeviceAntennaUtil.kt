package com.lanlazo.misnap.nfc.util

import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build

/**
 * Where this device's NFC antenna sits, for guiding the user to hold a document against it.
 */
object NfcDeviceAntennaUtil {

    enum class Location { TOP, MIDDLE, BOTTOM, UNKNOWN, UNAVAILABLE }

    /**
     * UNAVAILABLE without an NFC adapter. Otherwise the first antenna that the platform's antenna
     * info lists (API 34 and up) falls in the top, middle or bottom third of the device's height;
     * without that info the location is UNKNOWN.
     */
    @JvmStatic
    fun getNfcAntennaLocation(context: Context): Location {
        val adapter = NfcAdapter.getDefaultAdapter(context) ?: return Location.UNAVAILABLE
        // Antenna info exists only from API 34, so older devices report UNKNOWN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return Location.UNKNOWN
        val info = adapter.nfcAntennaInfo ?: return Location.UNKNOWN
        val antenna = info.availableNfcAntennas.firstOrNull()
        // A zero height is turned away here, before the division below.
        if (antenna == null || info.deviceHeight <= 0) return Location.UNKNOWN
        // Integer division buckets locationY into thirds. With height 150, y 40 is TOP, y 75 is
        // MIDDLE and y 140 is BOTTOM; a y at or past the height is also BOTTOM.
        return when (3 * antenna.locationY / info.deviceHeight) {
            0 -> Location.TOP
            1 -> Location.MIDDLE
            else -> Location.BOTTOM
        }
    }
}
