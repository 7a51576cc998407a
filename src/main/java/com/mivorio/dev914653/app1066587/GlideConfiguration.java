package com.mivorio.dev914653.app1066587;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    /**
     * ARGB_8888 takes 4 bytes per pixel, so 1000x1000 pixels decode to about 4 MB.
     */
    @Override
    public final void a(f_2 builder) {
        // Use 32-bit colors only.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
