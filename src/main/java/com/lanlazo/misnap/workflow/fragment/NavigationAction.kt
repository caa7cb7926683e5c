/*
 * Models each navigation step the workflow can request as a closed hierarchy. Each screen has its
 * own sealed subtype whose singleton objects name the outcomes that screen may emit, so a when
 * over one screen's type can be exhaustive. Session starts are classes rather than objects because
 * they carry the id of the navigation graph to open.
 */
package com.lanlazo.misnap.workflow.fragment

sealed class NavigationAction {
    sealed class Review : NavigationAction() {
        object NavigateSatisfied : Review()
        object NavigateRetake : Review()
    }

    sealed class Failover : NavigationAction() {
        object NavigateRetryManual : Failover()
        object NavigateRetryAuto : Failover()
    }

    sealed class DocumentAnalysis : NavigationAction() {
        /**
         * DocumentAnalysis and FaceAnalysis each declare their own NavigateFailover and
         * NavigateHelp. These are distinct objects, so a match must name the enclosing screen
         * type.
         */
        object NavigateFailover : DocumentAnalysis()
        object NavigateHelp : DocumentAnalysis()
    }

    sealed class FaceAnalysis : NavigationAction() {
        object NavigateFailover : FaceAnalysis()
        object NavigateHelp : FaceAnalysis()
    }

    sealed class BarcodeAnalysis : NavigationAction() {
        object NavigateHelp : BarcodeAnalysis()
    }

    sealed class Help : NavigationAction() {
        object NavigateContinue : Help()
    }

    class NavigateDocumentSession(val navGraphId: Int) : NavigationAction()
    class NavigateFaceSession(val navGraphId: Int) : NavigationAction()
    class NavigateBarcodeSession(val navGraphId: Int) : NavigationAction()

    sealed class NfcSelection : NavigationAction() {
        object NavigateMrzDataManualEntry : NfcSelection()
        object NavigateMrz1LineManualEntry : NfcSelection()
        object NavigateNfc : NfcSelection()
        object NavigateSkip : NfcSelection()
    }

    sealed class MrzManualEntry : NavigationAction() {
        object NavigateContinue : MrzManualEntry()
        object NavigateSkip : MrzManualEntry()
    }

    class NavigateNfcSession(val navGraphId: Int) : NavigationAction()

    sealed class NfcReader : NavigationAction() {
        object NavigateSkip : NfcReader()
    }
}
