// Stand-in for the GPU under GPUImage 1.4.0 (jp.co.cyberagent.android.gpuimage.GPUImage), which the host
// lacks (no OpenGL ES / EGL in Robolectric): a Robolectric shadow, registered in robolectric.properties.
// GPUImage reports OpenGL ES 2.0 as present and hands the bitmap through unfiltered.
package com.brividex.mechikaboola.stub;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GPUImage.class)
public class ShadowGPUImage {

    public ShadowGPUImage() {
    }

    @Implementation
    protected boolean supportsOpenGLES2(Context context) {
        return true;
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap;
    }
}
