/*
 * Dialog fragment that runs one fingerprint authentication through an Authenticator chosen from
 * option bits, shows status text and an icon, and reports the result code and message to
 * IXAFingerprintFactor.notifyAuthenticateComplete; code 0 means success. onCreate reads the
 * arguments and obtains the authenticator, and onCreateView builds a view only for the built-in
 * UI. onStart checks the lock screen and enrolled prints before starting, and onPause cancels.
 * Authenticator callbacks update the UI through a main-looper handler and end in dismiss(code),
 * sometimes after a delay. pendingErrorCode keeps a delayed result from being lost if the fragment
 * is destroyed first.
 */
package com.qualevik.sdk.device;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.sdk.device.authenticator.AuthenticationListener;
import com.qualevik.sdk.device.authenticator.Authenticator;
import com.qualevik.sdk.device.authenticator.AuthenticatorLocator;
import com.qualevik.sdk.device.util.DeviceInfo;
import com.dynatrace.android.callback.Callback;

import java.security.Signature;

public class IXAFingerprintCaptureFragment extends DialogFragment implements AuthenticationListener {
    /**
     * Argument keys: a boolean choosing the dialog layout and whether pausing dismisses, and an
     * int of IXAFactor option bits.
     */
    public static final String ARGUMENT_DIALOG_FRAGMENT = "ixa.dialog.fragment";
    public static final String ARGUMENT_OPTIONS = "ixa.options";
    private Authenticator authenticator = null;
    /**
     * Set when authenticate is called and cleared by stopAuthentication; onPause cancels only
     * while it is true.
     */
    private boolean authenticating = false;
    private boolean dialogFragment = false;
    private ImageView iconView;
    private TextView infoText;
    /**
     * Handed to the authenticator in onCreate, so setMaxAttempts only takes effect if called
     * before then.
     */
    private int maxAttempts = 0;
    /**
     * Carries every UI post and the delayed dismissal; onDestroy clears it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Passed to authenticate when authentication starts; null unless setSignature was called
     * first.
     */
    private Signature signature = null;
    /** The result waiting on its delayed dismissal, or -1; reported at destroy if still waiting. */
    private int pendingErrorCode = -1;
    /**
     * Puts back the default text. setInformationDelayed posts it on infoText, and
     * setInformation(int) removes it, so a newer message is not overwritten.
     */
    private Runnable resetInfoRunnable = new Runnable() {
        @Override
        public void run() {
            IXAFingerprintCaptureFragment.this.infoText.setText(R.string.fingerprint_info);
        }
    };

    /**
     * Closes the fragment only when asked, and even then reports no result code.
     */
    public void cancel(boolean cancelDialog) {
        stopAuthentication();
        if (cancelDialog) {
            dismiss();
        }
    }

    /**
     * Reports first, then closes only when shown as a dialog; as an embedded fragment it stays
     * after reporting.
     */
    protected void dismiss(int errorCode) {
        IXAFingerprintFactor.notifyAuthenticateComplete(errorCode, getErrorMessage(errorCode));
        if (getShowsDialog()) {
            dismiss();
        }
    }

    public boolean isAuthenticating() {
        return this.authenticating;
    }

    /**
     * With no activity, nothing is reported. Without a view (vendor UI) or on ERROR_CANCELED (5)
     * the result goes out at once; otherwise it goes out after 1600 ms.
     */
    @Override
    public void onAuthenticationError(int code, CharSequence message) {
        setIcon(R.drawable.ic_fingerprint_error);
        setInformation(message);
        if (getActivity() == null) {
            return;
        }
        if (this.infoText == null || code == IXAErrorCodes.ERROR_CANCELED) {
            dismiss(code);
        } else {
            dismissDelayed(code, 1600);
        }
    }

    /**
     * The error icon and failed text show for 1000 ms, then revert; the attempt count is forwarded
     * at once.
     */
    @Override
    public void onAuthenticationFailed(int nbrFailedAttempts) {
        setIconDelayed(R.drawable.ic_fingerprint_error, 1000);
        setInformationDelayed(R.string.fingerprint_failed, 1000);
        IXAFingerprintFactor.notifyAuthenticateAttempt(nbrFailedAttempts);
    }

    @Override
    public void onAuthenticationInfo(int code, CharSequence message) {
        if (message != null) {
            setInformation(message);
        } else {
            // The code is a help code, not a string resource, so the default text is shown.
            setInformation(R.string.fingerprint_info);
        }
    }

    /**
     * Success is code 0: vendor UI dismisses at once, and the built-in view after 1300 ms.
     */
    @Override
    public void onAuthenticationSucceeded() {
        setIcon(R.drawable.ic_fingerprint_success);
        setInformation(R.string.fingerprint_recognized);
        if (this.infoText == null || this.authenticator.isVendorUi()) {
            dismiss(0);
        } else {
            dismissDelayed(0, 1300);
        }
    }

    protected void onAuthenticatorCreated(Authenticator authenticator) {
        // A null authenticator reports ERROR_HW_UNAVAILABLE (1) straight from onCreate.
        if (authenticator == null) {
            dismiss(IXAErrorCodes.ERROR_HW_UNAVAILABLE);
            return;
        }
        if (authenticator.isVendorUi()) {
            // Vendor UI gets a frameless transparent style, since onCreateView then supplies no
            // view.
            setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog_Transparent);
        }
        authenticator.setMaxAttempts(this.maxAttempts);
        authenticator.setAuthenticationListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        stopAuthentication();
    }

    /**
     * setCancelable(false) keeps back press and outside touches from closing the dialog, so it
     * ends through the buttons, the authenticator or onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int options = 0;
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        setStyle(STYLE_NORMAL, R.style.Theme_Dialog);
        setCancelable(false);
        // Without arguments, options stay 0 and the non-dialog layout is used.
        if (getArguments() != null) {
            this.dialogFragment = getArguments().getBoolean(ARGUMENT_DIALOG_FRAGMENT);
            options = getArguments().getInt(ARGUMENT_OPTIONS);
        }
        onCreateAuthenticator(options);
    }

    protected void onCreateAuthenticator(int options) {
        this.authenticator = AuthenticatorLocator.getAuthenticator(getActivity(), options);
        onAuthenticatorCreated(this.authenticator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves infoText and iconView null, which turns every UI setter into a
        // no-op and makes results dismiss at once.
        if (this.authenticator == null || this.authenticator.isVendorUi()) {
            return null;
        }
        if (getDialog() != null) {
            getDialog().setTitle(getString(R.string.fingerprint_title));
        }
        View rootView = inflater.inflate(this.dialogFragment ? R.layout.daon_fingerprint_dialog_container : R.layout.daon_fingerprint_container, container, false);
        this.infoText = (TextView) rootView.findViewById(R.id.fingerprint_info);
        this.iconView = (ImageView) rootView.findViewById(R.id.fingerprint_icon);
        Button cancel = (Button) rootView.findViewById(R.id.cancel_button);
        // Cancel stops the sensor but neither dismisses nor reports a code.
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Callback.onClick_enter(v);
                    try {
                        IXAFingerprintCaptureFragment.this.stopAuthentication();
                    } finally {
                        Callback.onClick_exit();
                    }
                }
            });
        }
        Button passwordButton = (Button) rootView.findViewById(R.id.password_button);
        if (passwordButton != null) {
            passwordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Callback.onClick_enter(v);
                    try {
                        // Ends with ERROR_ALT_BUTTON (1010).
                        IXAFingerprintCaptureFragment.this.dismiss(IXAErrorCodes.ERROR_ALT_BUTTON);
                    } finally {
                        Callback.onClick_exit();
                    }
                }
            });
            if (getArguments() != null) {
                // The password button is shown only when OPTION_ENABLE_ALT_AUTH (128) is set.
                passwordButton.setVisibility((getArguments().getInt(ARGUMENT_OPTIONS) & IXAFactor.OPTION_ENABLE_ALT_AUTH) != 0 ? View.VISIBLE : View.GONE);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending UI updates and any delayed dismissal, so a pending code is reported below
        // instead.
        this.handler.removeCallbacksAndMessages(null);
        // Reported now, while the fragment can still read its strings; once detached it cannot.
        if (this.pendingErrorCode != -1) {
            IXAFingerprintFactor.notifyAuthenticateComplete(this.pendingErrorCode, getErrorMessage(this.pendingErrorCode));
        }
    }

    /**
     * When dialogFragment is true, pausing also closes; otherwise only the sensor stops, and
     * onStart begins a new attempt on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.authenticating) {
            cancel(this.dialogFragment);
        }
    }

    /**
     * Both answers report ERROR_NO_PRINTS (1001).
     */
    protected void onShowRegisterDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setMessage(R.string.fingerprint_not_registered);
        alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The caller still hears that no prints are registered.
                IXAFingerprintCaptureFragment.this.dismiss(IXAErrorCodes.ERROR_NO_PRINTS);
                dialog.dismiss();
            }
        });
        alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                IXAFingerprintCaptureFragment.this.dismiss(IXAErrorCodes.ERROR_NO_PRINTS);
            }
        });
        alertBuilder.create().show();
    }

    /**
     * Availability is checked on every start, not only the first.
     */
    @Override
    public void onStart() {
        super.onStart();
        checkAuthenticationAvailability();
    }

    protected void setIcon(int icon) {
        if (this.iconView != null) {
            setIconResource(icon);
        }
    }

    /**
     * Posted so callbacks from other threads can update the text; unlike the int overload, it does
     * not remove a pending reset.
     */
    protected void setInformation(final CharSequence message) {
        if (this.infoText != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    IXAFingerprintCaptureFragment.this.infoText.setText(message);
                }
            });
        }
    }

    /**
     * Read only when the authenticator is created in onCreate.
     */
    public void setMaxAttempts(int value) {
        this.maxAttempts = value;
    }

    public void setSignature(Signature value) {
        this.signature = value;
    }

    /**
     * Yes retries the check; No ends with ERROR_NO_PRINTS (1001) rather than a service error code.
     */
    protected void showNoServiceDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setMessage(R.string.fingerprint_no_service);
        alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Trying again keeps this fragment, which runs the check once more.
                dialog.dismiss();
                IXAFingerprintCaptureFragment.this.checkAuthenticationAvailability();
            }
        });
        alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                IXAFingerprintCaptureFragment.this.dismiss(IXAErrorCodes.ERROR_NO_PRINTS);
            }
        });
        alertBuilder.create().show();
    }

    /**
     * Codes with no mapped string, including 0 for success, get an empty message.
     */
    private String getErrorMessage(int errorCode) {
        int stringId = getErrorStringResId(errorCode);
        return stringId != 0 ? getResources().getString(stringId) : "";
    }

    /**
     * Maps 1, 3, 5, 1001, 1002 and 1010 to strings; every other code, such as 7 for lockout,
     * returns 0.
     */
    private int getErrorStringResId(int errorCode) {
        if (errorCode == IXAErrorCodes.ERROR_HW_UNAVAILABLE) {
            return R.string.error_hw_unavailable;
        }
        if (errorCode == IXAErrorCodes.ERROR_TIMEOUT) {
            return R.string.error_timeout;
        }
        if (errorCode == IXAErrorCodes.ERROR_CANCELED) {
            return R.string.error_cancel;
        }
        if (errorCode == IXAErrorCodes.ERROR_NO_PRINTS) {
            return R.string.error_no_prints;
        }
        if (errorCode == IXAErrorCodes.ERROR_DEVICE_LOCK_DISABLED) {
            return R.string.error_device_lock_disabled;
        }
        if (errorCode != IXAErrorCodes.ERROR_ALT_BUTTON) {
            return 0;
        }
        return R.string.error_alt_button;
    }

    /**
     * Marks authenticating only when an authenticator exists.
     */
    private void startAuthentication() {
        setIcon(R.drawable.ic_fp_40px);
        setInformation(R.string.fingerprint_info);
        if (this.authenticator != null) {
            this.authenticator.authenticate(this.signature, null);
            this.authenticating = true;
        }
    }

    /**
     * Runs on the main looper; callers check infoText for null first.
     */
    private void postInformationResource(final int resID) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                IXAFingerprintCaptureFragment.this.infoText.setText(resID);
            }
        });
    }

    /**
     * Cancels a pending reset so the new text is not replaced by the default.
     */
    protected void setInformation(int messageId) {
        if (this.infoText != null) {
            if (this.infoText.getHandler() != null) {
                this.infoText.getHandler().removeCallbacks(this.resetInfoRunnable);
            }
            postInformationResource(messageId);
        }
    }

    /**
     * Clears the flag even without an authenticator.
     */
    private void stopAuthentication() {
        if (this.authenticator != null) {
            this.authenticator.cancel();
        }
        this.authenticating = false;
    }

    private void setIconResource(final int resID) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                IXAFingerprintCaptureFragment.this.iconView.setImageResource(resID);
            }
        });
    }

    /**
     * The code is recorded first so onDestroy can report it if the delay never runs. The runnable
     * clears it before dismissing, so the code is not reported twice.
     */
    private void dismissDelayed(final int errorCode, long delay) {
        this.pendingErrorCode = errorCode;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IXAFingerprintCaptureFragment.this.pendingErrorCode = -1;
                IXAFingerprintCaptureFragment.this.dismiss(errorCode);
            }
        }, delay);
    }

    /**
     * Shows the message now, then restores the default text after the delay.
     */
    private void setInformationDelayed(final int messageID, long delay) {
        if (this.infoText != null) {
            postInformationResource(messageID);
            this.infoText.postDelayed(this.resetInfoRunnable, delay);
        }
    }

    private void checkAuthenticationAvailability() {
        // On API M and later, a lock screen that is not secure ends with 1002. A null
        // authenticator still reaches startAuthentication, which then does nothing.
        if (DeviceInfo.isAPIVersionM()) {
            if (!IXAFactor.isLockScreenEnabled(getActivity())) {
                dismiss(IXAErrorCodes.ERROR_DEVICE_LOCK_DISABLED);
                return;
            }
            if (this.authenticator == null || this.authenticator.hasEnrolledFingerprints()) {
                startAuthentication();
            } else {
                dismiss(IXAErrorCodes.ERROR_NO_PRINTS);
            }
        } else if (this.authenticator != null) {
            try {
                if (this.authenticator.hasEnrolledFingerprints()) {
                    startAuthentication();
                } else {
                    onShowRegisterDialog();
                }
            } catch (Exception e) {
                showNoServiceDialog();
            }
        }
    }

    /**
     * Shows the icon now, then restores the default fingerprint icon after the delay.
     */
    private void setIconDelayed(final int resID, long delay) {
        if (this.iconView != null) {
            setIconResource(resID);
            this.iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IXAFingerprintCaptureFragment.this.iconView.setImageResource(R.drawable.ic_fp_40px);
                }
            }, delay);
        }
    }
}
