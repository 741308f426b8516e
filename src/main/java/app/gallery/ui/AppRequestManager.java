package app.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import c.b.a.c_2;
import c.b.a.j;
import c.b.a.k;
import c.b.a.p.l;
import c.b.a.p.q;
import c.b.a.s.f;

public class AppRequestManager extends k {
    public AppRequestManager(c_2 glide, l lifecycle, q treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * The casts here and in loadUri hold only while builders come from l below.
     */
    @Override
    public j m() {
        return (AppRequestBuilder<Bitmap>) l(Bitmap.class).z_2(k.m);
    }

    @Override
    public j n() {
        return (AppRequestBuilder<Drawable>) super.n();
    }

    @Override
    public j p(Integer resourceId) {
        return (AppRequestBuilder<Drawable>) n().G(resourceId);
    }

    /**
     * Options not already of type AppRequestOptions are wrapped, so the stored options are always
     * AppRequestOptions.
     */
    @Override
    public void s(f options) {
        if (!(options instanceof AppRequestOptions)) {
            super.s(new AppRequestOptions().applyOptions(options));
        } else {
            super.s(options);
        }
    }

    /**
     * Every builder from this manager is an AppRequestBuilder, sharing the c_4 and d fields.
     */
    @Override
    public j l(Class resourceClass) {
        return new AppRequestBuilder<>(c_4, this, resourceClass, d);
    }

    public AppRequestBuilder<Drawable> loadUri(Uri uri) {
        return (AppRequestBuilder<Drawable>) n().F(uri);
    }
}
