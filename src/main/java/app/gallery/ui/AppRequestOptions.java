/*
 * Glide RequestOptions subclass whose overrides call the superclass and cast the result back to
 * AppRequestOptions, so chained option calls keep this type. AppRequestManager.setRequestOptions
 * turns any other option set into this class through applyOptions.
 */
package app.gallery.ui;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options base de la app.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Used by AppRequestManager.setRequestOptions to wrap options of any other class into this type.
     */
    public AppRequestOptions applyOptions(BaseRequestOptions<?> options) {
        // Same merge as apply below, but typed with a wildcard so a BaseRequestOptions of any
        // generic type can be passed without a raw cast.
        return (AppRequestOptions) super.apply(options);
    }

    @Override
    public AppRequestOptions apply(BaseRequestOptions other) {
        // Copies only the options explicitly set in other; for example, if other only sets
        // skipMemoryCache(true), a placeholder already set here is kept.
        return (AppRequestOptions) super.apply(other);
    }

    @Override
    public AppRequestOptions autoClone() {
        // With auto-clone on, changes to a locked set go to a clone rather than throwing, so a
        // later call may return a different object from the one it was called on.
        return (AppRequestOptions) super.autoClone();
    }

    @Override
    public AppRequestOptions clone() {
        // The copy keeps this class, so the casts in the other overrides still hold on it.
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions decode(Class decodeClass) {
        return (AppRequestOptions) super.decode(decodeClass);
    }

    @Override
    public AppRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (AppRequestOptions) super.downsample(downsampleStrategy);
    }

    /**
     * Unlike the other overrides, this calls super.lock() and returns this instead of its result.
     */
    @Override
    public AppRequestOptions lock() {
        super.lock();
        return this;
    }

    @Override
    public AppRequestOptions optionalCenterCrop() {
        // Applies only to resource types that have a matching transformation and is skipped for
        // the rest.
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @Override
    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }

    @Override
    public AppRequestOptions override(int overrideWidth, int overrideHeight) {
        // Sizes are in pixels and replace the size Glide would otherwise take from the target.
        return (AppRequestOptions) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public AppRequestOptions placeholder(int placeholderResId) {
        return (AppRequestOptions) super.placeholder(placeholderResId);
    }

    @Override
    public AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @Override
    public AppRequestOptions set(Option option, Object value) {
        return (AppRequestOptions) super.set(option, value);
    }

    @Override
    public AppRequestOptions signature(Key signature) {
        return (AppRequestOptions) super.signature(signature);
    }

    @Override
    public AppRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        // Passing true keeps the result out of the memory cache, while the disk cache still
        // follows diskCacheStrategy.
        return (AppRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public AppRequestOptions transform(Transformation transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @Override
    public AppRequestOptions useAnimationPool(boolean isTransformationAllowed) {
        return (AppRequestOptions) super.useAnimationPool(isTransformationAllowed);
    }
}
