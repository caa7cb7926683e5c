/*
 * Wraps a native voice-quality engine behind a handle and runs its checks off the caller's thread.
 * The constructor collects .bgm and .bin model paths from the APK's assets and hands them, the
 * asset manager and an optional preferences path to initialise; close releases the handle once.
 * validateAudioQuality checks its settings, snapshots them, then runs quality on a new thread
 * under the static sharedLock and posts the outcome to the main thread through MyRunnable.
 * Subclasses supply the native methods.
 */
package com.qualevik.sdk.voice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class DaonVoiceBase implements Closeable {
    /**
     * RESULT_PASS, the FAILED_* codes and the ERROR_* codes all arrive through the error argument
     * of qualityComplete; the ERROR_* values start at 1000, above every FAILED_* value listed
     * here.
     */
    final static public int RESULT_PASS = 0;

    /**
     * Error codes reported by validateAudioQuality if the utterance failed.
     */
    final static public int FAILED_TOO_SOFT = 1;
    final static public int FAILED_TOO_NOISY = 2;
    final static public int FAILED_TOO_SOFT_SPEECH_CLARITY = 3;
    final static public int FAILED_UTTERANCE_TOO_SHORT = 4;
    final static public int FAILED_TOO_LOUD = 5;
    final static public int FAILED_FILE_IS_CORRUPTED = 6;
    final static public int FAILED_FILE_IS_EMPTY = 7;
    final static public int FAILED_WRONG_UTTERANCE_DETECTED = 8;
    final static public int FAILED_UNSUPPORTED_FORMAT = 9;
    final static public int FAILED_UNKNOWN_BACKGROUND_MODEL = 100;
    final static public int FAILED_BACKGROUND_MODEL_MISMATCH = 101;
    final static public int FAILED_MULTIPLE_FREQUENCIES = 102;
    final static public int FAILED_UNKNOWN_UTTERANCE_MODEL = 103;
    final static public int FAILED_UNKNOWN_NONUTTERANCE_MODEL = 104;
    final static public int FAILED_INVALID_TEMPLATE = 107;

    /**
     * Error codes passed to callback if validateAudioQuality was not able
     * to complete normally.
     */
    final static public int ERROR_INCORRECT_PARAMETERS = 1000;
    final static public int ERROR_EXCEPTION_OCCURRED = 1001;
    final static public int ERROR_NOT_INITIALIZED = 1002;

    /**
     * Attributes reported if the calculation completed normally.
     */
    final static public String RESULT_CODE = "quality.result.code";
    final static public String RESULT_SIGNAL_LEVEL = "quality.result.signal.level";
    final static public String RESULT_VOICE_ACTIVITY_LEVEL = "quality.result.voice.activity.level";
    final static public String RESULT_TEXT_VALIDATION_SCORE = "quality.result.tv.score";
    final static public String RESULT_TEXT_VALIDATION_ALIGN_SCORE = "quality.result.tv.align.score";
    final static public String RESULT_LOUDNESS = "quality.result.loudness";
    final static public String RESULT_DURATION = "quality.result.duration";
    final static public String RESULT_SPEECH_ACTIVITY_SCORE_RATIO = "quality.result.speech.activity.score.ratio";
    final static public String RESULT_RECORDING_QUALITY_SCORE_RATIO = "quality.result.score.recording.quality";
    final static public String RESULT_TEXT_VALIDATION_SCORE_RATIO = "quality.result.tv.score.ratio";
    final static public String RESULT_SIGNAL_LEVEL_MIN = "quality.result.signal.level.min";
    final static public String RESULT_VOICE_ACTIVITY_LEVEL_MIN = "quality.result.voice.activity.level.min";
    final static public String RESULT_TEXT_VALIDATION_SCORE_MIN = "quality.result.tv.score.min";
    final static public String RESULT_TEXT_VALIDATION_ALIGN_SCORE_MAX = "quality.result.tv.align.score.max";
    final static public String RESULT_DURATION_MIN = "quality.result.duration.min";
    final static public String RESULT_LOUDNESS_MAX = "quality.result.loudness.max";

    /**
     * Hash keys for optionally overriding default thresholds.
     */
    final static public String MIN_SIGNAL_LEVEL_THRESHOLD = "daon.voice.min.signal.level.threshold";
    final static public String MIN_VOICE_ACTIVITY_LEVEL_THRESHOLD = "daon.voice.min.voice.activity.level.threshold";
    final static public String MIN_TEXT_VALIDATION_SCORE_THRESHOLD = "daon.voice.min.tv.score.threshold";
    final static public String MIN_DURATION_THRESHOLD = "daon.voice.min.duration.threshold";
    final static public String MAX_TEXT_VALIDATION_ALIGN_THRESHOLD = "daon.voice.max.tv.align.threshold";
    final static public String MAX_LOUDNESS_THRESHOLD = "daon.voice.max.loudness.threshold";

    /**
     * Null when no Context was given; initialise then receives null.
     */
    private AssetManager mgr;
    /**
     * Asset-relative model paths, filled during construction before initialise reads them.
     */
    private List<String> bgmModels = new LinkedList<String>();
    private boolean textValidation = false;
    private boolean quality = true;
    protected String phraseId = "P101";
    protected String language = "EnUs";
    protected int frequency = 16000;
    private DaonVoiceQualityCallback daonVoiceQualityCallback;
    /**
     * Zero is treated as unusable: close skips it and getPhraseText throws.
     */
    protected long handle;
    private Hashtable results;

    /**
     * Static, so one lock serialises native quality, phraseText and close calls across every
     * instance in the process.
     */
    protected static Object sharedLock = new Object();

    /**
     * Overrides merged by setCustomQualityParams and copied at each validateAudioQuality call.
     */
    private HashMap<String, Double> customParams;

    DaonVoiceBase(Context context, String assetsPath, File preferences) {
        mgr = (context == null) ? null : context.getAssets();
        // A null Context is allowed only when assetsPath is also null; the engine is then
        // initialised with no asset manager and an empty model list.
        if(context == null && assetsPath != null) {
            throw new NullPointerException("context is null");
        }
        if(context != null && mgr != null) {
            // A null assetsPath scans every entry under assets/.
            listAssetFiles(context, (assetsPath == null) ? "" : assetsPath);
        }
        // Runs after scanning so the native side receives the complete model list.
        handle = initialise(mgr, bgmModels, (preferences == null) ? null : preferences.getAbsolutePath());
        customParams = new HashMap<String, Double>();
    }

    /**
     * Recursively iterates through the asset folders and lists the model files found.
     */
    private boolean listAssetFiles(AssetManager assetMgr, String path) {
        try {
            String [] list;
            list = assetMgr.list(path);
            // An entry with no children counts as a file, so an empty folder is only kept if its
            // name ends in .bgm or .bin.
            if (list.length > 0) {
                // This is a folder
                for (String file : list) {
                    // The top level has no leading slash: "" plus "models" gives "models", then
                    // "models/a.bgm". The first failing subfolder stops the whole scan with false.
                    if (!listAssetFiles(assetMgr, path.length() == 0 ? file : path + "/" + file))
                        return false;
                }
            } else {
                // This is a model file then put into list
                if (path.endsWith(".bgm") || path.endsWith(".bin"))
                    bgmModels.add(path);
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Scans the APK zip for .bgm and .bin entries under assets/ and the given path. substring(7)
     * strips the 7-character "assets/" prefix. Errors are swallowed and true is still returned.
     */
    private boolean listAssetFiles(Context context, String path) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            ZipFile zf = new ZipFile(info.sourceDir);
            try {
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry ze = entries.nextElement();
                    String name = ze.getName();
                    // Plain string prefix, so a path of "mod" also matches entries under
                    // assets/models/.
                    if (name.startsWith("assets/" + path) && (name.endsWith(".bgm") || name.endsWith(".bin"))) {
                        bgmModels.add(name.substring(7)); //remove assets/prefix
                    }
                }
            } finally {
                zf.close();
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Releases the DaonVoiceQuality resources.
     */
    @Override
    public void close() {
        synchronized (DaonVoiceBase.sharedLock) {
            // Zeroing the handle under the lock means repeated calls, including the one from
            // finalize, free the native handle at most once.
            if (handle != 0) {
                close(handle);
                handle = 0;
            }
        }
    }

    /**
     * Make sure resources are released.
     */
    @Override
    protected void finalize() throws Throwable {
       super.finalize();
       // Calls close after super.finalize, so an instance dropped without close still frees its
       // handle when finalized.
       close();
    }

    abstract void close(long handle);

    /**
     * Runs the native quality check on the passed audio.
     */
    abstract HashMap<String, Double> quality(long handle, byte[] audio,
        boolean quality, String language, String phraseId, int frequency, HashMap<String, Double> customParams, StringBuffer errMsg);
    abstract long initialise(Object omgr, Object olist, String preferences_file_name);
    abstract String phraseText(long handle, String language, String phraseId, int frequency) throws DaonVoiceException;

    /**
     * Checks the quality of an audio recording and optionally checks the
     * quality of the text validation.
     */

    public void validateAudioQuality(final byte[] audioData, final DaonVoiceQualityCallback daonVoiceQualityCallback) {

        //copy the custom params before starting the thread to avoid possible synchronization problems
        final HashMap<String, Double> currentCustomParams = new HashMap<String, Double>();
        currentCustomParams.putAll(customParams);

        // Parameter errors are reported synchronously on the calling thread with a null result,
        // unlike the main-thread post used after a run.
        if (audioData == null || audioData.length == 0) {
            daonVoiceQualityCallback.qualityComplete(null, ERROR_INCORRECT_PARAMETERS, "Null or zero-bytes audio");
            return;
        }

        if (textValidation) {
            // Checked before the single-field cases so that both missing values give one combined
            // message.
            if (language == null && phraseId == null) {
                daonVoiceQualityCallback.qualityComplete(null, ERROR_INCORRECT_PARAMETERS, "Language and PhraseId must be set");
                return;
            }
            if (language == null) {
                daonVoiceQualityCallback.qualityComplete(null, ERROR_INCORRECT_PARAMETERS, "Language must be set");
                return;
            }
            if (phraseId == null) {
                daonVoiceQualityCallback.qualityComplete(null, ERROR_INCORRECT_PARAMETERS, "PhraseId must be set");
                return;
            }
        }

        // With both quality and text validation turned off there is nothing to run.
        if (!textValidation && !quality) {
            daonVoiceQualityCallback.qualityComplete(null, ERROR_INCORRECT_PARAMETERS, "Quality and/or TextValidation must be enabled");
            return;
        }

        // Settings are captured now so setter calls after this point do not affect the running
        // check; without text validation, language and phrase ID are sent as null.
        final String textValidationLanguage = textValidation ? language : null;
        final String textValidationPhraseId = textValidation ? phraseId : null;
        final int vpFrequency = frequency;
        final boolean vpQuality = quality;

        new Thread( new Runnable() {
            @Override
            public void run() {
                // Held for the whole native call, so concurrent validations, phraseText and close
                // calls wait their turn.
                synchronized(DaonVoiceBase.sharedLock) {

                    StringBuffer errMsg = new StringBuffer("");
                    HashMap <String,Double> result = quality(handle, audioData, vpQuality, textValidationLanguage, textValidationPhraseId, vpFrequency, currentCustomParams, errMsg);
                    final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

                    // Defaults to 1001 when the engine returns null, an empty map, or no
                    // RESULT_CODE entry. Otherwise the stored double is truncated: 2.0 becomes
                    // FAILED_TOO_NOISY and 0.0 becomes RESULT_PASS.
                    int errorCode = ERROR_EXCEPTION_OCCURRED;
                    if (result != null && !result.isEmpty()) {
                        Double val = result.get(RESULT_CODE);
                        if (val != null) {
                            errorCode = val.intValue();
                        }
                    }
                    String errMsgString = null;
                    // An empty buffer becomes a null message rather than an empty string.
                    if (errMsg.length() >= 1) {
                        errMsgString = errMsg.toString();
                    }
                    // The callback runs later on the main looper, so callers receive results on
                    // the UI thread.
                    mainLooperHandler.post( new MyRunnable(daonVoiceQualityCallback, result, errorCode, errMsgString) );
                }
            }
        }).start();
    }

    public void setQuality(boolean quality) {
        this.quality = quality;
    }

    public void setTextValidation(boolean textValidation) {
        this.textValidation = textValidation;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPhraseId(String phraseId) {
        this.phraseId = phraseId;
    }

    public void setFrequency(int sampleRate) {
        this.frequency = sampleRate;
    }

    public String getPhraseText() throws DaonVoiceException {

        synchronized (DaonVoiceBase.sharedLock) {
            if (handle != 0) {
                // Uses the current language, phraseId and frequency fields, which default to EnUs,
                // P101 and 16000.
                return phraseText(handle, language, phraseId, frequency);
            }
            else {
                // Reached after close, or when initialise returned zero.
                throw new DaonVoiceException(ERROR_NOT_INITIALIZED, "Unexpected error: handle is null");
            }
        }
    }

    public void setCustomQualityParams(HashMap <String,Double> customParams) {
        // Null clears every override; a non-null map merges, so with {A=1} stored, passing {B=2}
        // gives {A=1, B=2}, and keys are never removed.
        if(customParams == null) {
            this.customParams.clear();
        }
        else {
            this.customParams.putAll(customParams);
        }
    }

    private static class MyRunnable implements Runnable {
        private final DaonVoiceQualityCallback daonVoiceQualityCallback;
        private final HashMap<String, Double> hash;
        private final int error;
        private final String message;

        MyRunnable(DaonVoiceQualityCallback cb, HashMap<String, Double> result, int error, String message) {
            this.error = error;
            this.hash = result;
            this.daonVoiceQualityCallback = cb;
            this.message = message;
        }

        @Override
        public void run() {
            // A null callback makes the posted result a no-op.
            if(daonVoiceQualityCallback!=null)
                daonVoiceQualityCallback.qualityComplete(hash, error, message);

        }
    }
}
