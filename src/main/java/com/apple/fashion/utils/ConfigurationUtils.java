/*
 * Decides once per process whether the installed package is signed with a debug key, and keeps the
 * answer in a static field. isDevelopmentBuild reads the package's signatures. It counts a missing
 * or empty signature list as a development build, and so is any signature that matches a fixed
 * hash or whose X.509 subject equals DEBUG_DN. Anything else, including a failed package lookup,
 * counts as a release build.
 */
package com.apple.fashion.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {
    /**
     * Compared with X500Principal.equals, so the certificate subject must match this distinguished
     * name.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");


    /**
     * Null until the first call, then fixed for the life of the process; later calls ignore the
     * Context they are given.
     */
    private static Boolean _isDevelopmentBuild = null;

    /**
     * Returns true if the app was built with debug signature for dev purpose
     * @param context The context
     * @return true if the app was built with debug signature; false otherwise
     */
    public static boolean isDevelopmentBuild(Context context) {
        if (_isDevelopmentBuild == null) {
            try {
                // If the package cannot be found, the outer catch caches false.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature signatures[] = packageInfo.signatures;
                if (signatures == null || signatures.length == 0) {
                    _isDevelopmentBuild = true;
                    return _isDevelopmentBuild;
                }


                // The first match wins: the cheap hash test runs before the certificate is parsed,
                // and any hit returns at once.
                for (Signature signature : signatures) {
                    int hashCode = signature.hashCode();
                    if (hashCode == 0x14cd1531) { // hash code of a debug signature
                        _isDevelopmentBuild = true;
                        return _isDevelopmentBuild;
                    }
                    try {
                        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        // A signature that cannot be parsed as X.509 is skipped by the empty catch
                        // below, not counted as debug.
                        final X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));

                        if (x509Certificate.getSubjectX500Principal().equals(DEBUG_DN)) {
                            _isDevelopmentBuild = true;
                            return _isDevelopmentBuild;
                        }
                    } catch (CertificateException e) {
                    }

                }


                // Reached only when no signature passed either test.
                _isDevelopmentBuild = false;

            } catch (PackageManager.NameNotFoundException e) {
                _isDevelopmentBuild = false;
            }
        }

        return _isDevelopmentBuild;
    }
}
