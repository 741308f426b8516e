/*
 * Glide RequestManager that hands out an AppRequestBuilder for every request and stores its
 * default options as AppRequestOptions. The as() override builds the builders, and asBitmap,
 * asDrawable, load(Integer) and loadUri all pass through it.
 */
package app.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {
    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * The casts here hold only while builders come from as below.
     */
    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public AppRequestBuilder<Drawable> load(Integer resourceId) {
        // Goes through asDrawable, so a resource id also yields an AppRequestBuilder of Drawable.
        return asDrawable().load(resourceId);
    }

    @Override
    public void setRequestOptions(RequestOptions options) {
        // A plain RequestOptions, for example one carrying only a placeholder, is copied into a
        // new AppRequestOptions through applyOptions, so the stored options are always of this
        // class.
        if (!(options instanceof AppRequestOptions)) {
            super.setRequestOptions(new AppRequestOptions().applyOptions(options));
        } else {
            super.setRequestOptions(options);
        }
    }

    /**
     * Every builder from this manager is an AppRequestBuilder, sharing the glide and context fields.
     */
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    public AppRequestBuilder<Drawable> loadUri(Uri uri) {
        // Same path as load(Integer), but for a Uri.
        return asDrawable().load(uri);
    }
}
