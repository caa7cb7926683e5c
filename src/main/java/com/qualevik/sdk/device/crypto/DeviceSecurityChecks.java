package com.qualevik.sdk.device.crypto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * Various devices security checks.
 */
public class DeviceSecurityChecks {

    // Debug certificate
    private final static X500Principal debugCertificatePrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     *  Is the device rooted ?
     *
     * @return True if the device is rooted
     */
    public static boolean isDeviceRooted() {

        // Any one of the three signs is enough: the Superuser package file, test-keys build tags,
        // or a runnable su binary.
        boolean isSuExists = new File("/system/app/Superuser.apk").exists();

        if (isSuExists) {
            return true;
        }

        String tags = Build.TAGS;

        // && binds tighter than ||, so the su probe runs only when the tags show no test-keys.
        return tags != null && tags.contains("test-keys") || isSuAvailable();

    }

    /**
     *  Is "SU" binary available to execute commands ?
     *
     * @return True if the "SU" binary is available
     */
    public static boolean isSuAvailable() {

        try {
            // Success only means exec started a process; it is destroyed at once, which also
            // closes its streams.
            Runtime.getRuntime().exec("su").destroy();
            return true;

        } catch (Exception ex) {

            return false;
        }
    }

    /**
     * Is ADB enabled ?
     *
     * @param context Context
     * @return True if ADB is enabled
     */
    public static boolean isAdbEnabled(Context context) {

        // From API 17 the ADB setting lives in Settings.Global; older releases keep it in
        // Settings.Secure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0) == 1;

        } else {

            return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.ADB_ENABLED, 0) == 1;
        }
    }

    /**
     * Is the app signed with a debug cert ?
     *
     * @param context Context
     * @return True if the app is signed with a debug cert
     */
    public static boolean isDebugSigned(Context context) {

        boolean isDebug = false;

        try {
            // GET_SIGNATURES gives the signing certificates as DER-encoded bytes.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = packageInfo.signatures;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (Signature signature : signatures) {

                ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                // Only the subject name is compared with the standard debug principal; the key
                // itself is not checked.
                boolean debugCert = cert.getSubjectX500Principal().equals(debugCertificatePrincipal);

                if (debugCert) {

                    isDebug = true;

                    break;
                }
            }

        } catch (PackageManager.NameNotFoundException | CertificateException ex) {

            // A package or certificate error counts as not debug-signed.
            isDebug = false;
        }

        return isDebug;
    }
}
