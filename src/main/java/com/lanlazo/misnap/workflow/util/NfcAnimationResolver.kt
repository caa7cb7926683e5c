/*
 * Picks Android string and animated-drawable resource IDs for an NFC chip-reading screen. The
 * choice rests on the document type, the reading stage, where the document's chip sits (found from
 * its MRZ) and where the device's NFC antenna sits. Each public entry point looks up both
 * positions, then branches on document type, and for drawables also on stage, to one private
 * lookup per combination. Passport lookups use both chip and antenna position, while ID and EU_DL
 * lookups use the antenna position alone. The object keeps no state, so calls may come in any
 * order, and a result of 0 means no resource matched.
 */
package com.lanlazo.misnap.workflow.util

import android.content.Context
import com.lanlazo.misnap.core.MiSnapSettings.Nfc
import com.lanlazo.misnap.core.Mrz
import com.lanlazo.misnap.nfc.util.NfcDeviceAntennaUtil
import com.lanlazo.misnap.nfc.util.NfcDeviceAntennaUtil.Location
import com.lanlazo.misnap.nfc.util.NfcDocumentUtil
import com.lanlazo.misnap.nfc.util.NfcDocumentUtil.ChipLocation
import com.lanlazo.misnap.nfc.util.NfcDocumentUtil.ChipLocation.BACK
import com.lanlazo.misnap.nfc.util.NfcDocumentUtil.ChipLocation.FRONT
import com.lanlazo.misnap.workflow.R
import com.lanlazo.misnap.workflow.fragment.NfcReaderFragment.Stage

object NfcAnimationResolver {

    /**
     * Get the resource ID for the search instruction string.
     *
     * @param context context
     * @param docType document type
     * @param mrz MRZ of the document, used to locate its chip
     * @return the resource ID for the proper string.
     */
    @JvmStatic
    fun getSearchInstructionMessageId(
        context: Context, docType: Nfc.Advanced.DocType, mrz: Mrz
    ): Int {
        // Chip position is found from the context and MRZ. In the passport lookups, FRONT selects
        // resources named biopage, BACK selects those named back_cover, and ChipLocation.UNKNOWN
        // selects one generic passport resource.
        val documentChipLocation = NfcDocumentUtil.getNfcDocumentChipLocation(context, mrz)
        // The antenna position is one of the five Location values handled below: TOP, MIDDLE,
        // BOTTOM, UNKNOWN or UNAVAILABLE. Every lookup maps UNAVAILABLE to 0, except a passport
        // whose chip position is UNKNOWN.
        val deviceAntennaLocation = NfcDeviceAntennaUtil.getNfcAntennaLocation(context)
        // This when is an expression with no else, so it must cover every DocType. These three
        // branches are therefore all its values, and adding a new type will not compile until a
        // branch is added here and in getAnimationDrawableId.
        return when (docType) {
            Nfc.Advanced.DocType.PASSPORT -> {
                getPassportSearchMessageId(documentChipLocation, deviceAntennaLocation)
            }
            Nfc.Advanced.DocType.ID       -> {
                // ID cards are looked up by antenna position alone. The chip location found above
                // does not affect their message.
                getIdSearchMessageId(deviceAntennaLocation)
            }
            Nfc.Advanced.DocType.EU_DL    -> {
                // EU driving licences, like IDs, use only the antenna position to choose the
                // message.
                getDlSearchMessageId(deviceAntennaLocation)
            }
        }
    }

    /**
     * Get the resource ID for the animated illustration to be used for the given document type and
     * state.
     *
     * @param context context
     * @param docType document type
     * @param mrz MRZ of the document, used to locate its chip
     * @param stage NFC stage
     * @return the resource ID for the proper drawable
     */
    @JvmStatic
    fun getAnimationDrawableId(
        context: Context, docType: Nfc.Advanced.DocType, mrz: Mrz, stage: Stage
    ): Int {
        // Both positions are found once per call and passed to whichever lookup the stage and type
        // select. The result therefore matches the message from getSearchInstructionMessageId as
        // long as both are called with the same context and MRZ.
        val documentChipLocation = NfcDocumentUtil.getNfcDocumentChipLocation(context, mrz)
        val deviceAntennaLocation = NfcDeviceAntennaUtil.getNfcAntennaLocation(context)
        // Stage picks the animation family (searching, reading, success or failure). Inside each
        // family, the same three-way document-type split as the message lookup applies.
        return when (stage) {
            Stage.SEARCHING  -> {
                when (docType) {
                    Nfc.Advanced.DocType.PASSPORT -> {
                        getPassportSearchingDrawableId(documentChipLocation, deviceAntennaLocation)
                    }
                    Nfc.Advanced.DocType.ID       -> {
                        getIdSearchingDrawableId(deviceAntennaLocation)
                    }
                    Nfc.Advanced.DocType.EU_DL    -> {
                        getDlSearchingDrawableId(deviceAntennaLocation)
                    }
                }
            }
            Stage.READING    -> {
                when (docType) {
                    Nfc.Advanced.DocType.PASSPORT -> {
                        getPassportReadingDrawableId(documentChipLocation, deviceAntennaLocation)
                    }
                    Nfc.Advanced.DocType.ID       -> {
                        getIdReadingDrawableId(deviceAntennaLocation)
                    }
                    Nfc.Advanced.DocType.EU_DL    -> {
                        getDlReadingDrawableId(deviceAntennaLocation)
                    }
                }
            }
            // SUCCESS has its own drawable set for each document type, kept apart from the failure
            // set reached through else.
            Stage.SUCCESS    -> {
                when (docType) {
                    Nfc.Advanced.DocType.PASSPORT -> {
                        getPassportSuccessDrawableId(documentChipLocation, deviceAntennaLocation)
                    }
                    Nfc.Advanced.DocType.ID       -> {
                        getIdSuccessDrawableId(deviceAntennaLocation)
                    }
                    Nfc.Advanced.DocType.EU_DL    -> {
                        getDlSuccessDrawableId(deviceAntennaLocation)
                    }
                }
            }
            else -> {
                when (docType) {
                    Nfc.Advanced.DocType.PASSPORT -> {
                        getPassportFailureDrawableId(documentChipLocation, deviceAntennaLocation)
                    }
                    Nfc.Advanced.DocType.ID       -> {
                        getIdFailureDrawableId(deviceAntennaLocation)
                    }
                    Nfc.Advanced.DocType.EU_DL    -> {
                        getDlFailureDrawableId(deviceAntennaLocation)
                    }
                }
            }
        }
    }

    /**
     * Maps antenna position to the driving-licence search text. The else branch catches
     * UNAVAILABLE, the only Location value not named here, and returns 0. Callers therefore get no
     * string resource when the device reports no antenna position.
     */
    private fun getDlSearchMessageId(deviceAntennaLocation: Location): Int {
        return when (deviceAntennaLocation) {
            Location.TOP     -> {
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsDlDeviceTopMessage
            }

            Location.MIDDLE  -> {
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsDlDeviceMiddleMessage
            }

            Location.BOTTOM  -> {
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsDlDeviceBottomMessage
            }

            Location.UNKNOWN -> {
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsDlDeviceUnknownMessage
            }

            else             -> 0
        }
    }

    /**
     * Checks the eight FRONT/BACK by TOP/MIDDLE/BOTTOM/UNKNOWN pairs first, then a chip position
     * of UNKNOWN. For example, chip BACK with antenna MIDDLE returns the back_cover_device_middle
     * failure drawable. Chip FRONT with antenna UNAVAILABLE matches no branch and returns 0.
     */
    private fun getPassportFailureDrawableId(
        documentChipLocation: NfcDocumentUtil.ChipLocation, deviceAntennaLocation: Location
    ): Int {
        return if (documentChipLocation == FRONT && deviceAntennaLocation == Location.TOP) {
            R.drawable.misnap_nfc_animated_failure_passport_biopage_device_top
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.MIDDLE) {
            R.drawable.misnap_nfc_animated_failure_passport_biopage_device_middle
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.BOTTOM) {
            R.drawable.misnap_nfc_animated_failure_passport_biopage_device_bottom
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.UNKNOWN) {
            R.drawable.misnap_nfc_animated_failure_passport_biopage_device_unknown
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.TOP) {
            R.drawable.misnap_nfc_animated_failure_passport_back_cover_device_top
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.MIDDLE) {
            R.drawable.misnap_nfc_animated_failure_passport_back_cover_device_middle
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.BOTTOM) {
            R.drawable.misnap_nfc_animated_failure_passport_back_cover_device_bottom
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.UNKNOWN) {
            R.drawable.misnap_nfc_animated_failure_passport_back_cover_device_unknown
        } else if (documentChipLocation == ChipLocation.UNKNOWN) {
            R.drawable.misnap_nfc_animated_failure_passport_unknown
        } else {
            // Reached for FRONT or BACK paired with an UNAVAILABLE antenna, or for any
            // ChipLocation value other than FRONT, BACK and UNKNOWN.
            0
        }
    }

    /**
     * Failure animation for driving licences, chosen by antenna position alone. The when has no
     * else, so it covers every Location value. Adding a Location value breaks compilation here and
     * in the other antenna-only drawable lookups until it is mapped.
     */
    private fun getDlFailureDrawableId(
        deviceAntennaLocation: Location
    ): Int {
        return when (deviceAntennaLocation) {
            Location.TOP       -> {
                R.drawable.misnap_nfc_animated_failure_dl_device_top
            }

            Location.MIDDLE    -> {
                R.drawable.misnap_nfc_animated_failure_dl_device_middle
            }

            Location.BOTTOM    -> {
                R.drawable.misnap_nfc_animated_failure_dl_device_bottom
            }

            Location.UNKNOWN   -> {
                R.drawable.misnap_nfc_animated_failure_dl_device_unknown
            }

            // UNAVAILABLE is mapped to 0 explicitly, where the message lookups reach 0 through
            // else. Both routes give the same result.
            Location.UNAVAILABLE -> {
                0
            }
        }
    }

    /**
     * Uses the same chip-by-antenna table as the passport drawable lookups, so the prompt text
     * matches the animation shown while searching. For example, BACK with TOP gives the
     * PassportBackDeviceTop message. resId starts at 0 and stays 0 when no branch matches.
     */
    private fun getPassportSearchMessageId(
        documentChipLocation: NfcDocumentUtil.ChipLocation, deviceAntennaLocation: Location
    ): Int {
        var resId = 0
        if (documentChipLocation == FRONT && deviceAntennaLocation == Location.TOP) {
            resId =
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportFrontDeviceTopMessage
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.MIDDLE) {
            resId =
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportFrontDeviceMiddleMessage
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.BOTTOM) {
            resId =
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportFrontDeviceBottomMessage
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.UNKNOWN) {
            resId =
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportFrontDeviceUnknownMessage
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.TOP) {
            resId =
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportBackDeviceTopMessage
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.MIDDLE) {
            resId =
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportBackDeviceMiddleMessage
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.BOTTOM) {
            resId =
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportBackDeviceBottomMessage
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.UNKNOWN) {
            resId =
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportBackDeviceUnknownMessage
        } else if (documentChipLocation == ChipLocation.UNKNOWN) {
            resId =
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportUnknownMessage
        }
        // Returns 0 for FRONT or BACK with an UNAVAILABLE antenna. This is the same gap as in the
        // passport drawable lookups.
        return resId
    }

    /**
     * Failure animation for ID cards, keyed only on antenna position. Its shape mirrors the
     * driving-licence version, with UNAVAILABLE giving 0.
     */
    private fun getIdFailureDrawableId(
        deviceAntennaLocation: Location
    ): Int {
        return when (deviceAntennaLocation) {
            Location.TOP       -> {
                R.drawable.misnap_nfc_animated_failure_id_device_top
            }

            Location.MIDDLE    -> {
                R.drawable.misnap_nfc_animated_failure_id_device_middle
            }

            Location.BOTTOM    -> {
                R.drawable.misnap_nfc_animated_failure_id_device_bottom
            }

            Location.UNKNOWN   -> {
                R.drawable.misnap_nfc_animated_failure_id_device_unknown
            }

            Location.UNAVAILABLE -> {
                0
            }
        }
    }

    /**
     * Reading-stage passport animation, with the same branch order and fallbacks as the failure
     * lookup. When ChipLocation or Location gains a value, all four passport drawable chains and
     * the passport message chain have to be updated together to stay consistent.
     */
    private fun getPassportReadingDrawableId(
        documentChipLocation: NfcDocumentUtil.ChipLocation, deviceAntennaLocation: Location
    ): Int {
        return if (documentChipLocation == FRONT && deviceAntennaLocation == Location.TOP) {
            R.drawable.misnap_nfc_animated_reading_passport_biopage_device_top
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.MIDDLE) {
            R.drawable.misnap_nfc_animated_reading_passport_biopage_device_middle
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.BOTTOM) {
            R.drawable.misnap_nfc_animated_reading_passport_biopage_device_bottom
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.UNKNOWN) {
            R.drawable.misnap_nfc_animated_reading_passport_biopage_device_unknown
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.TOP) {
            R.drawable.misnap_nfc_animated_reading_passport_back_cover_device_top
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.MIDDLE) {
            R.drawable.misnap_nfc_animated_reading_passport_back_cover_device_middle
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.BOTTOM) {
            R.drawable.misnap_nfc_animated_reading_passport_back_cover_device_bottom
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.UNKNOWN) {
            R.drawable.misnap_nfc_animated_reading_passport_back_cover_device_unknown
        } else if (documentChipLocation == ChipLocation.UNKNOWN) {
            R.drawable.misnap_nfc_animated_reading_passport_unknown
        } else {
            // No drawable for a known chip side paired with an UNAVAILABLE antenna.
            0
        }
    }

    /**
     * Antenna-only search text for ID cards. As with the driving-licence message, else turns
     * UNAVAILABLE into 0.
     */
    private fun getIdSearchMessageId(deviceAntennaLocation: Location): Int {
        return when (deviceAntennaLocation) {
            Location.TOP     -> {
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsIdDeviceTopMessage
            }

            Location.MIDDLE  -> {
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsIdDeviceMiddleMessage
            }

            Location.BOTTOM  -> {
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsIdDeviceBottomMessage
            }

            Location.UNKNOWN -> {
                R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsIdDeviceUnknownMessage
            }

            else             -> 0
        }
    }

    /**
     * Searching-stage passport animation, shown while the user is guided to place the document. It
     * uses the same nine-way table as the passport search message, so chip FRONT with antenna
     * BOTTOM gives both the biopage_device_bottom drawable and the PassportFrontDeviceBottom text.
     */
    private fun getPassportSearchingDrawableId(
        documentChipLocation: NfcDocumentUtil.ChipLocation, deviceAntennaLocation: Location
    ): Int {
        return if (documentChipLocation == FRONT && deviceAntennaLocation == Location.TOP) {
            R.drawable.misnap_nfc_animated_searching_passport_biopage_device_top
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.MIDDLE) {
            R.drawable.misnap_nfc_animated_searching_passport_biopage_device_middle
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.BOTTOM) {
            R.drawable.misnap_nfc_animated_searching_passport_biopage_device_bottom
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.UNKNOWN) {
            R.drawable.misnap_nfc_animated_searching_passport_biopage_device_unknown
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.TOP) {
            R.drawable.misnap_nfc_animated_searching_passport_back_cover_device_top
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.MIDDLE) {
            R.drawable.misnap_nfc_animated_searching_passport_back_cover_device_middle
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.BOTTOM) {
            R.drawable.misnap_nfc_animated_searching_passport_back_cover_device_bottom
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.UNKNOWN) {
            R.drawable.misnap_nfc_animated_searching_passport_back_cover_device_unknown
        } else if (documentChipLocation == ChipLocation.UNKNOWN) {
            // Generic passport searching animation for an unknown chip position, regardless of the
            // antenna.
            R.drawable.misnap_nfc_animated_searching_passport_unknown
        } else {
            0
        }
    }

    /**
     * Reading-stage animation for driving licences, one drawable for each antenna position, with
     * UNAVAILABLE giving 0.
     */
    private fun getDlReadingDrawableId(deviceAntennaLocation: Location): Int {
        return when (deviceAntennaLocation) {
            Location.TOP       -> {
                R.drawable.misnap_nfc_animated_reading_dl_device_top
            }

            Location.MIDDLE    -> {
                R.drawable.misnap_nfc_animated_reading_dl_device_middle
            }

            Location.BOTTOM    -> {
                R.drawable.misnap_nfc_animated_reading_dl_device_bottom
            }

            Location.UNKNOWN   -> {
                R.drawable.misnap_nfc_animated_reading_dl_device_unknown
            }

            Location.UNAVAILABLE -> {
                0
            }
        }
    }

    /**
     * Success-stage passport animation. It keeps the same branch order as the other passport
     * chains, so the success image matches the side and antenna position shown while searching and
     * reading.
     */
    private fun getPassportSuccessDrawableId(
        documentChipLocation: NfcDocumentUtil.ChipLocation, deviceAntennaLocation: Location
    ): Int {
        return if (documentChipLocation == FRONT && deviceAntennaLocation == Location.TOP) {
            R.drawable.misnap_nfc_animated_success_passport_biopage_device_top
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.MIDDLE) {
            R.drawable.misnap_nfc_animated_success_passport_biopage_device_middle
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.BOTTOM) {
            R.drawable.misnap_nfc_animated_success_passport_biopage_device_bottom
        } else if (documentChipLocation == FRONT && deviceAntennaLocation == Location.UNKNOWN) {
            R.drawable.misnap_nfc_animated_success_passport_biopage_device_unknown
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.TOP) {
            R.drawable.misnap_nfc_animated_success_passport_back_cover_device_top
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.MIDDLE) {
            R.drawable.misnap_nfc_animated_success_passport_back_cover_device_middle
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.BOTTOM) {
            R.drawable.misnap_nfc_animated_success_passport_back_cover_device_bottom
        } else if (documentChipLocation == BACK && deviceAntennaLocation == Location.UNKNOWN) {
            R.drawable.misnap_nfc_animated_success_passport_back_cover_device_unknown
        } else if (documentChipLocation == ChipLocation.UNKNOWN) {
            R.drawable.misnap_nfc_animated_success_passport_unknown
        } else {
            // Same 0 fallback as the other passport chains: a known chip side with an UNAVAILABLE
            // antenna.
            0
        }
    }

    /**
     * Reading-stage animation for ID cards, chosen by antenna position alone. The exhaustive when
     * forces a mapping for every Location value.
     */
    private fun getIdReadingDrawableId(deviceAntennaLocation: Location): Int {
        return when (deviceAntennaLocation) {
            Location.TOP       -> {
                R.drawable.misnap_nfc_animated_reading_id_device_top
            }

            Location.MIDDLE    -> {
                R.drawable.misnap_nfc_animated_reading_id_device_middle
            }

            Location.BOTTOM    -> {
                R.drawable.misnap_nfc_animated_reading_id_device_bottom
            }

            Location.UNKNOWN   -> {
                R.drawable.misnap_nfc_animated_reading_id_device_unknown
            }

            Location.UNAVAILABLE -> {
                0
            }
        }
    }

    /**
     * Searching-stage animation for driving licences. It is paired with getDlSearchMessageId,
     * which maps the same four known positions to text.
     */
    private fun getDlSearchingDrawableId(deviceAntennaLocation: Location): Int {
        return when (deviceAntennaLocation) {
            Location.TOP       -> {
                R.drawable.misnap_nfc_animated_searching_dl_device_top
            }

            Location.MIDDLE    -> {
                R.drawable.misnap_nfc_animated_searching_dl_device_middle
            }

            Location.BOTTOM    -> {
                R.drawable.misnap_nfc_animated_searching_dl_device_bottom
            }

            Location.UNKNOWN   -> {
                R.drawable.misnap_nfc_animated_searching_dl_device_unknown
            }

            // Returns 0 to match getDlSearchMessageId, which also gives 0 for this position.
            // Neither an image nor text is offered when the antenna position is unavailable.
            Location.UNAVAILABLE -> {
                0
            }
        }
    }

    /**
     * Searching-stage animation for ID cards. It lines up with getIdSearchMessageId, which covers
     * the same four antenna positions.
     */
    private fun getIdSearchingDrawableId(deviceAntennaLocation: Location): Int {
        return when (deviceAntennaLocation) {
            Location.TOP       -> {
                R.drawable.misnap_nfc_animated_searching_id_device_top
            }

            Location.MIDDLE    -> {
                R.drawable.misnap_nfc_animated_searching_id_device_middle
            }

            Location.BOTTOM    -> {
                R.drawable.misnap_nfc_animated_searching_id_device_bottom
            }

            Location.UNKNOWN   -> {
                R.drawable.misnap_nfc_animated_searching_id_device_unknown
            }

            Location.UNAVAILABLE -> {
                0
            }
        }
    }

    /**
     * Success-stage animation for driving licences, keyed on antenna position. UNAVAILABLE gives
     * 0, as in every antenna-only lookup.
     */
    private fun getDlSuccessDrawableId(
        deviceAntennaLocation: Location
    ): Int {
        return when (deviceAntennaLocation) {
            Location.TOP       -> {
                R.drawable.misnap_nfc_animated_success_dl_device_top
            }

            Location.MIDDLE    -> {
                R.drawable.misnap_nfc_animated_success_dl_device_middle
            }

            Location.BOTTOM    -> {
                R.drawable.misnap_nfc_animated_success_dl_device_bottom
            }

            Location.UNKNOWN   -> {
                R.drawable.misnap_nfc_animated_success_dl_device_unknown
            }

            Location.UNAVAILABLE -> {
                0
            }
        }
    }

    /**
     * Success-stage animation for ID cards. It is the last of the twelve antenna-only drawable
     * lookups, and all of them share the same five-branch shape.
     */
    private fun getIdSuccessDrawableId(deviceAntennaLocation: Location): Int {
        return when (deviceAntennaLocation) {
            Location.TOP       -> {
                R.drawable.misnap_nfc_animated_success_id_device_top
            }

            Location.MIDDLE    -> {
                R.drawable.misnap_nfc_animated_success_id_device_middle
            }

            Location.BOTTOM    -> {
                R.drawable.misnap_nfc_animated_success_id_device_bottom
            }

            Location.UNKNOWN   -> {
                R.drawable.misnap_nfc_animated_success_id_device_unknown
            }

            Location.UNAVAILABLE -> {
                0
            }
        }
    }
}
