/*
 * Concrete engine whose four abstract operations are native methods from the two libraries loaded
 * when the class initialises. initialise and quality are also synchronized on the instance, on top
 * of the static lock the base class takes.
 */
package com.qualevik.sdk.voice;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class DaonVoiceQuality extends DaonVoiceBase {

    static {
        try {
            // Loaded in this order before any native method can run; a load Error is logged and
            // rethrown, so the class fails to initialise.
            System.loadLibrary("sndfile");
            System.loadLibrary("DaonVoiceQuality");
        } catch(Error e) {
            Log.e("DaonVoiceQuality", e.getLocalizedMessage());
            // Rethrow so the exception propagates to the app
            throw e;
        }
    }

    public DaonVoiceQuality(Context context, String assetsPath, File preferences) {
        super(context, assetsPath, preferences);
    }

    @Override
    synchronized native long initialise(Object omgr, Object olist, String preferences_file_name);
    @Override
    synchronized native HashMap<String, Double> quality(long handle, byte[] audio, boolean quality,
        String language, String phraseId, int frequency, HashMap<String, Double> params, StringBuffer errMsg);
    @Override
    native void close(long handle);
    @Override
    native String phraseText(long handle, String language, String phraseId, int frequency) throws DaonVoiceException;

}
