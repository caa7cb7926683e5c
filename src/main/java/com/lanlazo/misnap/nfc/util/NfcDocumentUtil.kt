package com.lanlazo.misnap.nfc.util

import android.content.Context
import com.lanlazo.misnap.core.Mrz
import com.lanlazo.misnap.core.MrzData
import com.lanlazo.misnap.workflow.R

/**
 * Where a document keeps its NFC chip, told by its MRZ.
 */
object NfcDocumentUtil {

    enum class ChipLocation { FRONT, BACK, UNKNOWN }

    /**
     * A passport's chip sits in its data page (FRONT) or its back cover (BACK), as the issuing
     * country of the MRZ is listed in the arrays misnapNfcPassportChipFrontCountries and
     * misnapNfcPassportChipBackCountries, which an app may override; any other document or
     * country is UNKNOWN.
     */
    @JvmStatic
    fun getNfcDocumentChipLocation(context: Context, mrz: Mrz): ChipLocation {
        // Only parsed MRZ data whose document code starts with "P" is looked up.
        if (mrz !is MrzData || !mrz.documentCode.startsWith("P")) return ChipLocation.UNKNOWN
        // Uppercasing lets lowercase codes match. Array entries are compared exactly, so they must
        // be uppercase.
        val country = mrz.country.uppercase()
        val resources = context.resources
        // The front list is checked first, so a country listed in both arrays is FRONT.
        return when (country) {
            in resources.getStringArray(R.array.misnapNfcPassportChipFrontCountries) -> ChipLocation.FRONT
            in resources.getStringArray(R.array.misnapNfcPassportChipBackCountries) -> ChipLocation.BACK
            else -> ChipLocation.UNKNOWN
        }
    }
}
