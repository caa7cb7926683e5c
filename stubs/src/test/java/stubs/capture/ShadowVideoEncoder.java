// Stand-in for a device's video encoder input: Robolectric's MediaCodec gives no input surface
// (createInputSurface is native), so this shadow hands the encoder a surface of its own texture
// for the session recorder to draw into.
package stubs.capture;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowVideoEncoder extends ShadowMediaCodec {

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }
}
