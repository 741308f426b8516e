package es.telsarix.simplegallery;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import c.b.a.e;
import c.b.a.o.w.c.m;

public final class MyAppGlideModule extends AppGlideModule {

    @Override
    public void applyOptions ( Context context, GlideBuilder builder ) {

        // Opciones por defecto para todas las peticiones de imágenes
        RequestOptions defaultOptions = new RequestOptions();
        // Every image request made through Glide starts from these options unless it overrides
        // them.
        defaultOptions.set(m.i, Boolean.FALSE);

        builder.m = new e(builder,defaultOptions);

    }


}
