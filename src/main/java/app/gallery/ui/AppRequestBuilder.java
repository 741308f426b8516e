/*
 * Glide RequestBuilder subclass that keeps its own type through call chains: each override
 * delegates to the superclass and casts the returned builder back to AppRequestBuilder. That cast
 * lets calls such as load(uri).override(w, h).useCenterCrop() be chained without losing the
 * subclass type. AppRequestManager.as creates these builders.
 */
package app.gallery.ui;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Takes the Glide instance, the owning manager and the class each load is transcoded to, as
     * AppRequestManager.as passes them.
     */
    public AppRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Each call applies centerCrop(): a new CenterCrop together with DownsampleStrategy.CENTER_OUTSIDE.
     */
    public AppRequestBuilder<TranscodeType> useCenterCrop() {
        return (AppRequestBuilder<TranscodeType>) centerCrop();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        // Copies keep the subclass type, which the casts in the other overrides rely on whenever
        // the superclass hands back a copy instead of this builder.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> apply(BaseRequestOptions requestOptions) {
        // Merges the options explicitly set in requestOptions into this builder; values set there
        // replace the ones already here.
        return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public AppRequestBuilder<TranscodeType> decode(Class decodeClass) {
        return (AppRequestBuilder<TranscodeType>) super.decode(decodeClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    /**
     * This calls super.lock() and returns this instead of its result, unlike the other overrides.
     */
    @Override
    public AppRequestBuilder<TranscodeType> lock() {
        // In Glide a locked option set rejects later changes unless auto-cloning is on; the same
        // locked builder is returned.
        super.lock();
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        // Unlike the centerCrop in useCenterCrop, the optional variants skip resource types that
        // have no matching transformation instead of failing.
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public AppRequestBuilder<TranscodeType> optionalFitCenter() {
        return (AppRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        // Fixes the decoded size in pixels instead of taking it from the target view.
        return (AppRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> placeholder(int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.placeholder(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> priority(Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public AppRequestBuilder<TranscodeType> set(Option option, Object value) {
        return (AppRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> signature(Key signature) {
        // The signature is part of the cache key, so a new key makes Glide ignore entries cached
        // under the old one.
        return (AppRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @Override
    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public AppRequestBuilder<TranscodeType> transform(Transformation transformation) {
        return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> useAnimationPool(boolean isTransformationAllowed) {
        return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(isTransformationAllowed);
    }

    /**
     * The raw AppRequestBuilder cast drops the TranscodeType parameter.
     */
    @Override
    public AppRequestBuilder<TranscodeType> load(Uri uri) {
        // The cast holds as long as the superclass returns this builder or a copy made by the
        // clone override.
        return (AppRequestBuilder) super.load(uri);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Integer i) {
        return (AppRequestBuilder) super.load(i);
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(Object model) {
        // Accepts any model type; the overloads above narrow it to a Uri or a resource id.
        return (AppRequestBuilder) super.load(model);
    }

    @Override
    public AppRequestBuilder<TranscodeType> addListener(RequestListener requestListener) {
        // Adds to the listeners already on the builder instead of replacing them.
        return (AppRequestBuilder<TranscodeType>) super.addListener(requestListener);
    }
}
