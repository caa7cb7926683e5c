/*
 * Robolectric tests for the view binding classes of the workflow screens. Each layout is inflated
 * under a Material theme and bound, and the binding's root must be the inflated view. A second
 * copy with one required view removed must fail to bind with a NullPointerException whose message
 * names that view's resource. Some layouts also check an optional view, which binds to null when
 * it is absent.
 */
package com.lanlazo.misnap.workflow

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.lanlazo.misnap.workflow.binding.ContinueSkipBinding
import com.lanlazo.misnap.workflow.binding.DocumentDetailsBinding
import com.lanlazo.misnap.workflow.binding.DocumentTypeBinding
import com.lanlazo.misnap.workflow.binding.FailoverBinding
import com.lanlazo.misnap.workflow.binding.MrzEntryBinding
import com.lanlazo.misnap.workflow.binding.ReadingProgressBinding
import com.lanlazo.misnap.workflow.binding.ReviewImageBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WorkflowBindingsTest {
    /**
     * The layouts are inflated through this themed context so that theme attributes used in them
     * resolve.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MaterialComponents_Light)

    /**
     * The layout is inflated with no parent, so the returned view is the layout's own root.
     */
    private fun inflate(layout: Int): View = LayoutInflater.from(context).inflate(layout, null)

    /**
     * The id must exist under root, because a missing view makes the parent lookup fail before
     * anything is removed.
     */
    private fun remove(root: View, id: Int) = root.findViewById<View>(id).let { (it.parent as ViewGroup).removeView(it) }

    /** Binds the screen's layout, then the same layout without [required]. */
    private fun <T : ViewBinding> bindsItsLayout(layout: Int, required: Int, bind: (View) -> T): T {
        val root = inflate(layout)
        val binding = bind(root)
        assertSame(root, binding.root)
        val broken = inflate(layout)
        remove(broken, required)
        // The expected message ends with the full resource name that getResourceName returns for
        // the removed id.
        val e = assertThrows(NullPointerException::class.java) { bind(broken) }
        assertEquals("Missing required view with ID: " + context.resources.getResourceName(required), e.message)
        return binding
    }

    @Test
    fun continueSkip() {
        bindsItsLayout(R.layout.continue_skip, R.id.skipCheckBox, ContinueSkipBinding::bind)
        val root = inflate(R.layout.continue_skip)
        remove(root, R.id.guidelineButtonsDivider)
        // guidelineButtonsDivider is optional in this binding: removing it still binds without
        // error, and the field is null.
        assertNull(ContinueSkipBinding.bind(root).guidelineButtonsDivider)
    }

    @Test
    fun documentDetails() {
        val binding = bindsItsLayout(R.layout.document_details, R.id.submitButton, DocumentDetailsBinding::bind)
        // issuingCountryLabel is the grandparent of issuingCountry, so the label wraps the field
        // instead of sitting beside it.
        assertSame(binding.issuingCountry.parent.parent, binding.issuingCountryLabel)
    }

    @Test
    fun documentType() {
        bindsItsLayout(R.layout.document_type, R.id.passport, DocumentTypeBinding::bind)
    }

    @Test
    fun failover() {
        bindsItsLayout(R.layout.failover, R.id.manualButton, FailoverBinding::bind)
    }

    @Test
    fun mrzEntry() {
        bindsItsLayout(R.layout.mrz_entry, R.id.mrzString, MrzEntryBinding::bind)
    }

    @Test
    fun readingProgress() {
        bindsItsLayout(R.layout.reading_progress, R.id.scanAnimation, ReadingProgressBinding::bind)
        val root = inflate(R.layout.reading_progress)
        remove(root, R.id.guidelineTopContent)
        assertNull(ReadingProgressBinding.bind(root).guidelineTopContent)
    }

    @Test
    fun reviewImage() {
        // Here guidelineTopContent is required, unlike in reading_progress, where its absence
        // binds to null.
        bindsItsLayout(R.layout.review_image, R.id.guidelineTopContent, ReviewImageBinding::bind)
    }
}
