/*
 * Plain JUnit tests for the result types passed between workflow steps. toFinalResult turns each
 * FrameResult kind into the matching MiSnapFinalResult session, and toServerResult turns each
 * session into a MiSnapTransactionResult. Kotlinx serialization must round-trip results, errors,
 * settings and workflow steps through JSON. The shared fixtures are a small JPEG array, an MRZ,
 * two warnings and chip authentication data whose fields hold distinct single bytes, so each field
 * can be traced after mapping.
 */
package com.lanlazo.misnap.workflow

import com.lanlazo.misnap.controller.MiSnapController.FeedbackResult.UserAction
import com.lanlazo.misnap.controller.MiSnapController.FrameResult
import com.lanlazo.misnap.core.Barcode
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MrzData
import com.lanlazo.misnap.core.serverconnection.MiSnapTransactionResult
import com.lanlazo.misnap.nfc.NfcReader.ChipData
import com.lanlazo.misnap.workflow.util.toFinalResult
import com.lanlazo.misnap.workflow.util.toServerResult
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class WorkflowResultsTest {
    private val jpeg = byteArrayOf(1, 2)
    private val mrz = MrzData("X123", "900101", "300101", "NLD", "P<")
    private val warnings = listOf(UserAction.Document.TOO_DARK, UserAction.Face.SMILE)
    /**
     * The byte arrays hold the distinct values 3 to 9, and the data group map holds 5 under key 1,
     * so the assertions can tell which field landed where.
     */
    private val auth = ChipData.AuthenticationData(
        byteArrayOf(3), byteArrayOf(4), "LDS1", mapOf(1 to byteArrayOf(5)),
        ChipData.AuthenticationData.ActiveAuthInfo(byteArrayOf(6), byteArrayOf(7), byteArrayOf(8)), byteArrayOf(9)
    )

    @Test
    fun frameResultsBecomeSessionsOfTheirKind() {
        // The second argument becomes the session's video. The image array is passed through by
        // reference, which is why assertSame is used for it.
        val document = toFinalResult(FrameResult.DocumentAnalysis(jpeg, mrz, Barcode("b"), warnings, "m", true), byteArrayOf(0))
            as MiSnapFinalResult.DocumentSession
        assertSame(jpeg, document.jpegImage)
        assertArrayEquals(byteArrayOf(0), document.video)
        assertEquals(mrz, document.mrz)
        assertEquals(Barcode("b"), document.barcode)
        assertEquals(warnings, document.warnings)
        assertEquals(true, document.licenseExpired)

        val barcode = toFinalResult(FrameResult.BarcodeAnalysis(jpeg, Barcode("c"), warnings, "m", false)) as MiSnapFinalResult.BarcodeSession
        // When toFinalResult is called without a video, the barcode session's video is null.
        assertNull(barcode.video)
        assertEquals(Barcode("c"), barcode.barcode)

        val face = toFinalResult(FrameResult.FaceAnalysis(jpeg, emptyList(), "face", false)) as MiSnapFinalResult.FaceSession
        assertEquals("face", face.mibiData)
    }

    @Test
    fun sessionsMapToServerResults() {
        // A document session becomes a DocumentResult that keeps the same JPEG array and barcode.
        val document = MiSnapFinalResult.DocumentSession(jpeg, null, mrz, Barcode("b"), warnings, "m", false).toServerResult()
            as MiSnapTransactionResult.DocumentResult
        assertSame(jpeg, document.jpegImage)
        assertEquals(Barcode("b"), document.barcode)
        // A barcode session also maps to DocumentResult, not to a result kind of its own.
        val barcode = MiSnapFinalResult.BarcodeSession(jpeg, null, Barcode("c"), warnings, "m", false).toServerResult()
            as MiSnapTransactionResult.DocumentResult
        assertEquals(Barcode("c"), barcode.barcode)
        val face = MiSnapFinalResult.FaceSession(jpeg, null, warnings, "m", false).toServerResult() as MiSnapTransactionResult.FaceResult
        assertSame(jpeg, face.jpegImage)

        // ICAO chip data maps to NfcResult.Icao. The photo and the data group map are the same
        // objects, while the byte fields are compared by content.
        val icao = MiSnapFinalResult.NfcSession(ChipData.Icao(jpeg, auth), "m", false).toServerResult()
            as MiSnapTransactionResult.NfcResult.Icao
        assertSame(jpeg, icao.photo)
        with(icao.authenticationData) {
            assertArrayEquals(byteArrayOf(3), sod)
            assertArrayEquals(byteArrayOf(4), com)
            assertEquals("LDS1", dataFormat)
            assertSame(auth.dataGroups, dataGroups)
            // activeAuthInfo is nullable. It was given in the fixture, so it is present here.
            assertArrayEquals(byteArrayOf(6), activeAuthInfo!!.key)
            assertArrayEquals(byteArrayOf(7), activeAuthInfo.signature)
            assertArrayEquals(byteArrayOf(8), activeAuthInfo.challenge)
            assertArrayEquals(byteArrayOf(9), chipAuthInfo)
        }
        // This authentication data is built from four arguments with no active auth info, which
        // must map to null in the server result.
        val plain = ChipData.AuthenticationData(byteArrayOf(), byteArrayOf(), "EUDL", emptyMap())
        val euDl = MiSnapFinalResult.NfcSession(ChipData.EuDl(null, plain), "m", false).toServerResult()
            as MiSnapTransactionResult.NfcResult.EuDl
        assertNull(euDl.authenticationData.activeAuthInfo)
        assertEquals("EUDL", euDl.authenticationData.dataFormat)
    }

    @Test
    fun resultsErrorsStepsAndSettingsRoundTripThroughJson() {
        val document: MiSnapFinalResult = MiSnapFinalResult.DocumentSession(jpeg, null, mrz, null, warnings, "m", true)
        // Encoding and decoding go through the base MiSnapFinalResult serializer, so the subtype
        // must be recorded in the JSON and restored. The cast checks that it comes back as a
        // DocumentSession.
        val decoded = Json.decodeFromString(MiSnapFinalResult.serializer(), Json.encodeToString(MiSnapFinalResult.serializer(), document))
            as MiSnapFinalResult.DocumentSession
        assertArrayEquals(jpeg, decoded.jpegImage)
        assertEquals(mrz, decoded.mrz)
        assertEquals(warnings, decoded.warnings)
        assertEquals(true, decoded.licenseExpired)

        val nfc: MiSnapFinalResult = MiSnapFinalResult.NfcSession(ChipData.Icao(jpeg, auth), "m", false)
        val chip = (Json.decodeFromString(MiSnapFinalResult.serializer(), Json.encodeToString(MiSnapFinalResult.serializer(), nfc))
            as MiSnapFinalResult.NfcSession).nfcData as ChipData.Icao
        // Map keys and byte arrays inside the chip data must survive the round trip: key 1 still
        // maps to byte 5, and the active auth challenge is still 8.
        assertArrayEquals(byteArrayOf(5), chip.authenticationData.dataGroups[1])
        assertArrayEquals(byteArrayOf(8), chip.authenticationData.activeAuthInfo!!.challenge)

        val error = MiSnapErrorResult(MiSnapWorkflowError.License("expired"), "{}")
        assertEquals(error, Json.decodeFromString(MiSnapErrorResult.serializer(), Json.encodeToString(MiSnapErrorResult.serializer(), error)))
        // Skipped is a singleton nested in MiSnapWorkflowError.Nfc, and its round trip must give
        // an equal error.
        val nested = MiSnapErrorResult(MiSnapWorkflowError.Nfc.Skipped, "{}")
        assertEquals(nested, Json.decodeFromString(MiSnapErrorResult.serializer(), Json.encodeToString(MiSnapErrorResult.serializer(), nested)))

        val settings = MiSnapSettings(MiSnapSettings.UseCase.NFC, "licence", nfc = MiSnapSettings.Nfc(MiSnapSettings.Nfc.Advanced(MiSnapSettings.Nfc.Advanced.DocType.ID)))
        assertEquals(settings, Json.decodeFromString(MiSnapSettings.serializer(), Json.encodeToString(MiSnapSettings.serializer(), settings)))
        val step = MiSnapWorkflowStep(settings)
        // A step built from NFC settings gets SkipStepIfMrzMissing as its behavior. The same
        // settings with the FACE use case give None.
        assertSame(MiSnapWorkflowStep.Behavior.OnNfcMrzExtraction.SkipStepIfMrzMissing, step.behavior)
        assertEquals(step, Json.decodeFromString(MiSnapWorkflowStep.serializer(), Json.encodeToString(MiSnapWorkflowStep.serializer(), step)))
        assertSame(MiSnapWorkflowStep.Behavior.None, MiSnapWorkflowStep(settings.copy(useCase = MiSnapSettings.UseCase.FACE)).behavior)
        val success = MiSnapWorkflowStep.Result.Success(document)
        // Result is serialized through its own serializer, and the document inside the Success
        // must come back with its MRZ.
        val back = Json.decodeFromString(MiSnapWorkflowStep.Result.serializer(), Json.encodeToString(MiSnapWorkflowStep.Result.serializer(), success))
        assertEquals(mrz, ((back as MiSnapWorkflowStep.Result.Success).result as MiSnapFinalResult.DocumentSession).mrz)
    }
}
