/*
 * Configures Glide at startup through the GlideModule hooks: decoded bitmaps prefer ARGB_8888,
 * four bytes per pixel with alpha, and no custom components are registered.
 */
package com.mivorio.dev914653.app1066587;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Use 32-bit colors only.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
