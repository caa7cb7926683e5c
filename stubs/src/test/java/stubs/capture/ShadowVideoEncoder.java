// Stand-in for a device's video encoder input: Robolectric's MediaCodec gives no input surface
// and ends no surface input (createInputSurface and signalEndOfInputStream are native), so this
// shadow hands the encoder a surface of its own texture for the session recorder to draw into, and
// ends the input with an end-of-stream buffer that the codec passes on to its output.
package stubs.capture;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowVideoEncoder extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // Unlike MediaCodec, this sends no end of stream when no input buffer is free.
        int index = codec.dequeueInputBuffer(0);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}
