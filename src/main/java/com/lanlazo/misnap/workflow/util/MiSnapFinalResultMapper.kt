/*
 * Maps a workflow MiSnapFinalResult to a MiSnapTransactionResult. Document and barcode sessions
 * both become a DocumentResult of image and barcode, and face sessions keep only the image. NFC
 * sessions pass their chip data through the private converters below.
 */
package com.lanlazo.misnap.workflow.util

import com.lanlazo.misnap.core.serverconnection.MiSnapTransactionResult
import com.lanlazo.misnap.nfc.NfcReader
import com.lanlazo.misnap.workflow.MiSnapFinalResult

/**
 * Copies key, signature and challenge unchanged into the transaction-side type.
 */
private fun NfcReader.ChipData.AuthenticationData.ActiveAuthInfo.toActiveAuthInfo() =
    MiSnapTransactionResult.NfcResult.AuthenticationData.ActiveAuthInfo(key, signature, challenge)

/**
 * Only active-auth info is converted, and a null value stays null; chipAuthInfo passes through as
 * is.
 */
private fun NfcReader.ChipData.AuthenticationData.toAuthenticationData() =
    MiSnapTransactionResult.NfcResult.AuthenticationData(
        sod,
        com,
        dataFormat,
        dataGroups,
        activeAuthInfo?.toActiveAuthInfo(),
        chipAuthInfo
    )

/**
 * Each chip variant keeps its photo and converts its authentication data.
 */
private fun NfcReader.ChipData.toNfcResult() = when (this) {
    is NfcReader.ChipData.Icao -> MiSnapTransactionResult.NfcResult.Icao(photo, authenticationData.toAuthenticationData())
    is NfcReader.ChipData.EuDl -> MiSnapTransactionResult.NfcResult.EuDl(photo, authenticationData.toAuthenticationData())
}

// Converts the Workflow SDK's MiSnapFinalResult to the internal data type, MiSnapTransactionResult
fun MiSnapFinalResult.toServerResult(): MiSnapTransactionResult = when (this) {
    is MiSnapFinalResult.DocumentSession -> MiSnapTransactionResult.DocumentResult(jpegImage, barcode)
    is MiSnapFinalResult.BarcodeSession -> MiSnapTransactionResult.DocumentResult(jpegImage, barcode)
    is MiSnapFinalResult.FaceSession -> MiSnapTransactionResult.FaceResult(jpegImage)
    is MiSnapFinalResult.NfcSession -> nfcData.toNfcResult()
}
