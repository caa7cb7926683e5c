package com.qualevik.sdk.device;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualevik.sdk.device.authenticator.AuthenticationListener;
import com.qualevik.sdk.device.authenticator.Authenticator;
import com.qualevik.sdk.device.authenticator.AuthenticatorLocator;
import com.qualevik.sdk.device.util.DeviceInfo;

public class IXAFingerprintFactor extends IXAFactor {

    /**
     * Routes messages posted on callbackHandler to the handler for one authentication: what 1 is
     * completion (error code in arg2, text in obj), 2 is a failed attempt (count in obj), 3 is
     * help info (code in arg2).
     */
    class FingerprintMessageHandler implements Handler.Callback {

        IXAAuthenticationHandler handler;

        public FingerprintMessageHandler(IXAAuthenticationHandler handler) {
            this.handler = handler;
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            switch (msg.what) {
                case 1:
                    // An error code of 0 continues with the factor's own authentication; any other
                    // code is reported as a failure.
                    onCaptureResult(handler, msg.arg2, (CharSequence) msg.obj);
                    break;
                case 2:
                    // obj is a boxed Integer because notifyAuthenticateAttempt passes an int to
                    // obtainMessage(int, Object).
                    handler.onAuthenticationAttempt((Integer) msg.obj);
                    break;
                case 3:
                    handler.onAuthenticationInfo(msg.arg2, (CharSequence) msg.obj);
                    break;
                default:
                    // Returning false lets Handler fall back to its own handleMessage for unknown
                    // codes.
                    result = false;
                    break;
            }

            return result;
        }

    }

    /**
     * Static so the static notify methods can reach it. Each authenticate call replaces it, so
     * only the handler from the most recent call receives callbacks.
     */
    private static Handler callbackHandler;

    private IXAFingerprintCaptureFragment captureFragment;
    private Bundle extras;
    private int fragmentContainerId;

    /**
     * Returns the biometrics API supported on this device
     */
    public static String getAPI(Context context) {
        // "NA" is returned when no authenticator is found for option 0.
        String api = "NA";

        Authenticator authenticator = AuthenticatorLocator.getAuthenticator(context, 0);
        if (authenticator != null) {
            api = authenticator.getApi();
        }

        return api;
    }

    /**
     * Returns true if there are fingerprints registered on this device otherwise false if no fingerprints are registered
     */
    public static boolean hasRegisteredFinger(Context context) {

        Authenticator authenticator = AuthenticatorLocator.getAuthenticator(context, 0);

        return (authenticator != null && authenticator.hasEnrolledFingerprints());
    }

    /**
     * Returns true if authentication using the fingerprint sensor is supported on this device
     */
    public static boolean isSupported(Context context, int options) {
        boolean result = false;

        Authenticator authenticator = AuthenticatorLocator.getAuthenticator(context, options);
        if (authenticator != null) {
            result = authenticator.isSupported();
        }

        return result;
    }

    /**
     * Does nothing until authenticate has created callbackHandler. Messages are delivered on the
     * looper of the thread that called authenticate.
     */
    public static void notifyAuthenticateAttempt(int failedAttempts) {
        if (callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage(2, failedAttempts);
            if (msg != null) {
                msg.sendToTarget();
            }
        }
    }

    public static void notifyAuthenticateComplete(int errorCode, CharSequence errorString) {
        if (callbackHandler != null) {
            // arg1 is always 0 here; the error code travels in arg2, where 0 means success.
            Message msg = callbackHandler.obtainMessage(1, 0, errorCode, errorString);
            if (msg != null) {
                msg.sendToTarget();
            }
        }
    }

    public static void notifyAuthenticateInfo(int helpMessageId, CharSequence helpString) {
        if (callbackHandler != null) {
            Message msg = callbackHandler.obtainMessage(3, 0, helpMessageId, helpString);
            if (msg != null) {
                msg.sendToTarget();
            }
        }
    }

    private static boolean isSamsungDevice(Context context) {
        String api = getAPI(context);

        return "samsung".equals(api);
    }
    private void onCaptureResult(IXAAuthenticationHandler handler, int errorCode, CharSequence errorString) {
        if (errorCode == 0) {
            // fingerprint capture was successful
            super.authenticate(handler);
        }
        else {
            handler.onAuthenticationFailed(errorCode, errorString);
        }
    }


    /**
     * Constructs a new instance of the IXAFingerprintFactor using an Activity as the context
     */
    public IXAFingerprintFactor(Activity activity, String userName, String appId) throws Exception {
        // With no explicit options, devices whose API reports "samsung" get 0 and all others get
        // 4.
        this(activity, userName, appId, isSamsungDevice(activity) ? OPTION_DEFAULT : OPTION_USER_AUTHENTICATION_REQUIRED);
    }

    /**
     * Constructs a new instance of the IXAFingerprintFactor using an Activity as the context
     */
    public IXAFingerprintFactor(Activity activity, String userName, String appId, int options) throws Exception {
        // Bit 4 is always added for devices whose API is not "samsung"; on those devices the
        // caller's options are passed through unchanged.
        super(activity, userName, appId, isSamsungDevice(activity) ? options : options | OPTION_USER_AUTHENTICATION_REQUIRED);
        this.extras = new Bundle();
        // Zero means the capture fragment is shown as a dialog.
        this.fragmentContainerId = 0;
        setCaptureFragment(new IXAFingerprintCaptureFragment());
    }

    /**
     * Launches an authentication operation that requires the local capture of the users fingerprint and then
     * continues with the factor's authentication
     */
    @Override
    public synchronized void authenticate(IXAAuthenticationHandler handler) {
        // A call made while the capture fragment is still authenticating is ignored.
        if (captureFragment == null || !captureFragment.isAuthenticating()) {
            // The handler is replaced before any notify call so that the no-keys error below
            // reaches this handler. The calling thread must have a Looper for new Handler to
            // succeed.
            callbackHandler = new Handler(new FingerprintMessageHandler(handler));
            if (!hasKeys()) {
                // Reported through the handler, so the callback arrives asynchronously, not inside
                // this call.
                notifyAuthenticateComplete(IXAErrorCodes.ERROR_NO_KEYS, getString(R.string.error_no_keys));
            } else {
                onCapture(AuthenticatorLocator.getAuthenticator(context, getOptions()));
            }
        }
    }

    /**
     * Stops the current operation from completing. The reset flag is passed on to the capture fragment.
     */
    public synchronized void cancel(boolean reset) {
        Authenticator authenticator = AuthenticatorLocator.getAuthenticator(context, getOptions());
        if (authenticator != null) {
            // Uses the same condition as onCapture, so the cancel goes to whichever component is
            // doing the capture.
            if (authenticator.hasSystemDialog() || DeviceInfo.isSamsungWithInScreenSensor()) {
                authenticator.cancel();
            }
            else if (captureFragment != null) {
                captureFragment.cancel(reset);
            }

        }
    }

    public boolean isAuthenticating() {
        boolean result = false;

        // Queries the authenticator for option 0, not getOptions(), with the same condition as
        // onCapture, so the answer comes from whichever component is doing the capture.
        Authenticator authenticator = AuthenticatorLocator.getAuthenticator(context, 0);
        if (authenticator != null && (authenticator.hasSystemDialog() || DeviceInfo.isSamsungWithInScreenSensor())) {
            result = authenticator.isAuthenticating();
        }
        else {
            result =  (captureFragment != null && captureFragment.isAuthenticating());
        }

        return result;
    }

    /**
     * Returns true is an instance of the class supports biometrics otherwise returns false
     */
    @Override
    public boolean isSupported() {
        return IXAFingerprintFactor.isSupported(context, 0);
    }

    /**
     * Starts the fingerprint capture, either through the authenticator itself or through the capture fragment.
     * Errors are reported through notifyAuthenticateComplete.
     *
     * @param authenticator
     */
    protected void onCapture(Authenticator authenticator) {

        try {
            // Any exception from here on, including while starting the capture, is reported as
            // error 1007.
            signature = keyPairManager.initSignature();

            if (authenticator != null && (authenticator.hasSystemDialog() || DeviceInfo.isSamsungWithInScreenSensor())) {
                // The authenticator captures the fingerprint without the capture fragment
                authenticator.setAuthenticationListener(new AuthenticationListener() {
                    @Override
                    public void onAuthenticationError(int resultCode, CharSequence result) {
                        IXAFingerprintFactor.notifyAuthenticateComplete(resultCode, result);
                    }

                    @Override
                    public void onAuthenticationFailed(int failedAttempts) {
                        IXAFingerprintFactor.notifyAuthenticateAttempt(failedAttempts);
                    }

                    @Override
                    public void onAuthenticationInfo(int helpCode, CharSequence result) {
                        IXAFingerprintFactor.notifyAuthenticateInfo(helpCode, result);
                    }

                    @Override
                    public void onAuthenticationSucceeded() {
                        // Success is reported as code 0 with an empty string.
                        IXAFingerprintFactor.notifyAuthenticateComplete(0, "");
                    }
                });
                authenticator.authenticate(signature, extras);
            }
            else if (fragmentContainerId == 0) {
                showDialogFragment();
            }
            else {
                showCaptureFragment();
            }
        } catch(Exception e) {
            notifyAuthenticateComplete(IXAErrorCodes.ERROR_KEYS_INVALIDATED, getString(R.string.error_keys_invalidated));
        }
    }

    /**
     * Custom fragment containing the fingerprint icon which illuminates and animates depending on the results
     * of the fingerprint capture and displays this on an alert dialog
     *
     * @param captureFragment
     */
    public void setCaptureFragment(IXAFingerprintCaptureFragment captureFragment) {
        this.captureFragment = captureFragment;
        // A newly set fragment is switched out of dialog mode if a container id is already set.
        if (this.fragmentContainerId != 0) {
            captureFragment.setShowsDialog(false);
        }
    }

    /**
     * Sets the description passed to the authenticator
     */
    public void setDescription(String description) {
        // A null value is ignored and any earlier value is kept.
        if (description != null) {
            extras.putString("description", description);
        }
    }

    /**
     * Sets the id of the container of the fragment view that will be displayed when capturing biometric information.
     * By default this will be set to zero, in which case the fragment is shown as a dialog.
     *
     * @param id View Id of the container fragment
     */
    public void setFragmentContainerId(int id) {
        this.fragmentContainerId = id;
        // captureFragment must not be null here; it is set in the constructor.
        this.captureFragment.setShowsDialog(false);
    }

    /**
     * Sets the maximum number of failed attempts before aborting
     *
     * @param maxTries
     */
    public void setMaxAttempts(int maxTries) {
        if (captureFragment != null) {
            captureFragment.setMaxAttempts(maxTries);
        }
    }

    /**
     * Sets the subtitle passed to the authenticator
     */
    public void setSubTitle(String subTitle) {
        if (subTitle != null) {
            extras.putString("subtitle", subTitle);
        }
    }

    /**
     * Sets the title passed to the authenticator
     */
    public void setTitle(String title) {
        if (title != null) {
            extras.putString("title", title);
        }
    }

    /**
     * Shows a fragment for capturing biometric information. This fragment will contain the biometric icon.
     */
    private void showCaptureFragment() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            if (captureFragment != null) {
                captureFragment.setSignature(signature);

                FragmentManager fm = activity.getFragmentManager();

                Bundle args = new Bundle();
                args.putInt("ixa.options", getOptions());
                captureFragment.setArguments(args);

                // replace removes any other fragment held in the same container.
                fm.beginTransaction().replace(fragmentContainerId, captureFragment).commit();
            }

        }
        else {

            notifyAuthenticateComplete(IXAErrorCodes.ERROR_ACTIVITY_REQUIRED,
                    getString(R.string.error_activity_required));
        }
    }

    /**
     * Displays the fragment containing the animated fingerprint icon on an alert dialog.
     */
    private void showDialogFragment() {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            FragmentManager fm = activity.getFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            // Remove any other fragment tagged as fingerprint dialog.
            Fragment existingFragment = activity.getFragmentManager().findFragmentByTag("ixa.dialog.fingerprint");
            if(existingFragment != null){
                ft.remove(existingFragment);
            }
            ft.commit();

            if (captureFragment != null) {

                Bundle args = new Bundle();
                args.putInt("ixa.options", getOptions());
                // Tells the fragment it runs inside a dialog rather than a container.
                args.putBoolean("ixa.dialog.fragment", true);

                captureFragment.setSignature(signature);
                captureFragment.setArguments(args);
                captureFragment.show(activity.getFragmentManager(), "ixa.dialog.fingerprint");
            }
        } else {
            notifyAuthenticateComplete(IXAErrorCodes.ERROR_ACTIVITY_REQUIRED,
                    getString(R.string.error_activity_required));
        }
    }
}
