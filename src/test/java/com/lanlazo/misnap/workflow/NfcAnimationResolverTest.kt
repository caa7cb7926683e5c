/*
 * Tests how NFC instruction texts and animations are chosen from the document type, its MRZ and
 * the position of the phone's NFC antenna. antennaAt installs antenna info on Robolectric's shadow
 * NFC adapter. The tests walk through top, middle, bottom and missing antenna positions, then turn
 * NFC hardware off to see what remains. For passports, the result also depends on the chip side
 * NfcDocumentUtil derives from the MRZ. The test data varies only country and document code, and
 * three countries give front, back and unknown. With no NFC hardware every case these tests try
 * gives 0, except a passport whose chip side is unknown.
 */
package com.lanlazo.misnap.workflow

import android.content.pm.PackageManager
import android.nfc.AvailableNfcAntenna
import android.nfc.NfcAdapter
import android.nfc.NfcAntennaInfo
import com.lanlazo.misnap.core.MiSnapSettings.Nfc.Advanced.DocType
import com.lanlazo.misnap.core.Mrz1Line
import com.lanlazo.misnap.core.MrzData
import com.lanlazo.misnap.nfc.util.NfcDeviceAntennaUtil
import com.lanlazo.misnap.nfc.util.NfcDeviceAntennaUtil.Location
import com.lanlazo.misnap.nfc.util.NfcDocumentUtil
import com.lanlazo.misnap.workflow.fragment.NfcReaderFragment.Stage
import com.lanlazo.misnap.workflow.util.NfcAnimationResolver
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class NfcAnimationResolverTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Passport MRZ for the tests; the copies below change only country or documentCode.
     */
    private val dutchPassport = MrzData("X1", "900101", "300101", "NLD", "P<")
    private val usPassport = dutchPassport.copy(country = "USA")
    private val otherPassport = dutchPassport.copy(country = "ZZZ")
    /**
     * Same country as the front-chip passport but an ID document code, whose chip location comes
     * out UNKNOWN.
     */
    private val card = dutchPassport.copy(documentCode = "ID")

    @Before
    fun nfcHardware() = shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)

    @After
    fun restoreHardware() = ShadowNfcAdapter.setNfcHardwareExists(true)

    /** Puts the antenna [y] mm from the top of a 150 mm device; null gives no antenna info. */
    private fun antennaAt(y: Int?) = shadowOf(NfcAdapter.getDefaultAdapter(context))
        .setNfcAntennaInfo(y?.let { NfcAntennaInfo(70, 150, false, listOf(AvailableNfcAntenna(35, it))) })

    /**
     * The ID card MRZ is used unless a test passes a passport.
     */
    private fun message(docType: DocType, mrz: MrzData = card) =
        NfcAnimationResolver.getSearchInstructionMessageId(context, docType, mrz)

    @Test
    fun antennaAndChipLocations() {
        // On the 150 mm device, y 10 counts as top, 70 as middle and 140 as bottom, and missing
        // antenna info gives UNKNOWN.
        mapOf(10 to Location.TOP, 70 to Location.MIDDLE, 140 to Location.BOTTOM, null to Location.UNKNOWN).forEach { (y, location) ->
            antennaAt(y)
            assertEquals(location, NfcDeviceAntennaUtil.getNfcAntennaLocation(context))
        }
        antennaAt(null)
        // Antenna info with an empty antenna list also gives UNKNOWN.
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setNfcAntennaInfo(NfcAntennaInfo(70, 150, false, emptyList()))
        assertEquals(Location.UNKNOWN, NfcDeviceAntennaUtil.getNfcAntennaLocation(context))
        // Once the hardware is reported absent the answer is UNAVAILABLE, whatever antenna info is
        // set.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertEquals(Location.UNAVAILABLE, NfcDeviceAntennaUtil.getNfcAntennaLocation(context))

        // The passport's country decides the chip side; the ID card and the one-line MRZ give
        // UNKNOWN.
        assertEquals(NfcDocumentUtil.ChipLocation.FRONT, NfcDocumentUtil.getNfcDocumentChipLocation(context, dutchPassport))
        assertEquals(NfcDocumentUtil.ChipLocation.BACK, NfcDocumentUtil.getNfcDocumentChipLocation(context, usPassport))
        assertEquals(NfcDocumentUtil.ChipLocation.UNKNOWN, NfcDocumentUtil.getNfcDocumentChipLocation(context, otherPassport))
        assertEquals(NfcDocumentUtil.ChipLocation.UNKNOWN, NfcDocumentUtil.getNfcDocumentChipLocation(context, card))
        assertEquals(NfcDocumentUtil.ChipLocation.UNKNOWN, NfcDocumentUtil.getNfcDocumentChipLocation(context, Mrz1Line("D1NLD")))
    }

    @Test
    fun instructionsByDocumentTypeAndAntenna() {
        // With a top antenna, IDs and EU licences each get their own device-top text, and a
        // front-chip passport gets the front variant.
        antennaAt(10)
        assertEquals(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsIdDeviceTopMessage, message(DocType.ID))
        assertEquals(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsDlDeviceTopMessage, message(DocType.EU_DL))
        assertEquals(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportFrontDeviceTopMessage, message(DocType.PASSPORT, dutchPassport))
        antennaAt(70)
        assertEquals(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsIdDeviceMiddleMessage, message(DocType.ID))
        // A back-chip passport switches to the back variant at the same antenna position.
        assertEquals(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportBackDeviceMiddleMessage, message(DocType.PASSPORT, usPassport))
        antennaAt(140)
        assertEquals(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsDlDeviceBottomMessage, message(DocType.EU_DL))
        assertEquals(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportFrontDeviceBottomMessage, message(DocType.PASSPORT, dutchPassport))
        antennaAt(null)
        // Without antenna info the position part becomes Unknown, and a passport of unknown chip
        // side gets one text with no device position at all.
        assertEquals(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsIdDeviceUnknownMessage, message(DocType.ID))
        assertEquals(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportBackDeviceUnknownMessage, message(DocType.PASSPORT, usPassport))
        assertEquals(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportUnknownMessage, message(DocType.PASSPORT, otherPassport))

        // Without NFC hardware the ID, the licence and the known-side passport all resolve to 0
        // instead of a resource id; only the unknown-chip passport keeps its text.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertEquals(0, message(DocType.ID))
        assertEquals(0, message(DocType.EU_DL))
        assertEquals(0, message(DocType.PASSPORT, dutchPassport))
        assertEquals(R.string.misnapWorkflowNfcReaderFragmentSearchInstructionsPassportUnknownMessage, message(DocType.PASSPORT, otherPassport))
    }

    @Test
    fun animationsByStage() {
        // Animation ids combine stage, document kind, chip side and antenna position the same way
        // the messages do.
        fun drawable(docType: DocType, mrz: MrzData, stage: Stage) = NfcAnimationResolver.getAnimationDrawableId(context, docType, mrz, stage)
        antennaAt(10)
        // A front-chip passport uses the biopage animation and a back-chip passport the back-cover
        // one.
        assertEquals(R.drawable.misnap_nfc_animated_searching_passport_biopage_device_top, drawable(DocType.PASSPORT, dutchPassport, Stage.SEARCHING))
        assertEquals(R.drawable.misnap_nfc_animated_reading_id_device_top, drawable(DocType.ID, card, Stage.READING))
        assertEquals(R.drawable.misnap_nfc_animated_success_dl_device_top, drawable(DocType.EU_DL, card, Stage.SUCCESS))
        assertEquals(R.drawable.misnap_nfc_animated_failure_passport_back_cover_device_top, drawable(DocType.PASSPORT, usPassport, Stage.FAILURE))
        antennaAt(70)
        assertEquals(R.drawable.misnap_nfc_animated_success_passport_back_cover_device_middle, drawable(DocType.PASSPORT, usPassport, Stage.SUCCESS))
        assertEquals(R.drawable.misnap_nfc_animated_searching_id_device_middle, drawable(DocType.ID, card, Stage.SEARCHING))
        antennaAt(140)
        assertEquals(R.drawable.misnap_nfc_animated_reading_passport_biopage_device_bottom, drawable(DocType.PASSPORT, dutchPassport, Stage.READING))
        assertEquals(R.drawable.misnap_nfc_animated_failure_dl_device_bottom, drawable(DocType.EU_DL, card, Stage.FAILURE))
        antennaAt(null)
        // Without antenna info the licence uses its device-unknown animation, and an unknown-chip
        // passport uses one with no device position.
        assertEquals(R.drawable.misnap_nfc_animated_searching_dl_device_unknown, drawable(DocType.EU_DL, card, Stage.SEARCHING))
        assertEquals(R.drawable.misnap_nfc_animated_failure_passport_unknown, drawable(DocType.PASSPORT, otherPassport, Stage.FAILURE))

        // With no hardware only the unknown-chip passport still resolves, here to its
        // position-free reading animation.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertEquals(0, drawable(DocType.ID, card, Stage.SUCCESS))
        assertEquals(0, drawable(DocType.PASSPORT, usPassport, Stage.READING))
        assertEquals(R.drawable.misnap_nfc_animated_reading_passport_unknown, drawable(DocType.PASSPORT, otherPassport, Stage.READING))
    }
}
