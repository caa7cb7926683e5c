package ai.abe.sdk.android

import androidx.annotation.Keep

/**
 *  This helps the developer to change environment at runtime.
 *  This class should not be obfuscated.
 */
@Keep
internal object EnvChanger {

    /**
     * Delegates straight to AbeAiInternal.switchEnvironment so the environment can be changed at
     * runtime.
     */
    fun updateEnv(config: DynamicConfig){
        AbeAiInternal.switchEnvironment(config)
    }
}
