/*
 * Configures Glide for the whole app: every image request starts from default options that stop
 * Downsampler from decoding into hardware bitmap configs, so loaded bitmaps use a software config.
 */
package es.telsarix.simplegallery;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.resource.bitmap.Downsampler;

public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public void applyOptions ( Context context, GlideBuilder builder ) {

        // Opciones por defecto para todas las peticiones de imágenes
        RequestOptions defaultOptions = new RequestOptions();
        defaultOptions.set(Downsampler.ALLOW_HARDWARE_CONFIG, Boolean.FALSE);

        builder.setDefaultRequestOptions(defaultOptions);

    }


}
