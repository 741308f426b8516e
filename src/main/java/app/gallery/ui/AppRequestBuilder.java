package app.gallery.ui;

import android.content.Context;
import android.net.Uri;

import c.b.a.c_2;
import c.b.a.h;
import c.b.a.j;
import c.b.a.k;
import c.b.a.o.m;
import c.b.a.o.n;
import c.b.a.o.s;
import c.b.a.o.w.c.i;
import c.b.a.o.w.c.l;
import c.b.a.s.a_2;
import c.b.a.s.e;

public class AppRequestBuilder<TranscodeType> extends j<TranscodeType> implements Cloneable {
    public AppRequestBuilder(c_2 glide, k requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Each call passes a new i instance together with l.c_4.
     */
    public AppRequestBuilder<TranscodeType> useCenterCrop() {
        return (AppRequestBuilder<TranscodeType>) v(l.c_4, new i());
    }

    /**
     * a is routed through z_2, so both entry points behave the same.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public a_2 a(a_2 requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.z_2(requestOptions);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public AppRequestBuilder<TranscodeType> c_5() {
        return (AppRequestBuilder<TranscodeType>) super.c_5();
    }

    @Override
    public j z_2(a_2 requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.z_2(requestOptions);
    }

    @Override
    public a_2 d(Class decodeClass) {
        return (AppRequestBuilder<TranscodeType>) super.d(decodeClass);
    }

    @Override
    public a_2 e(c.b.a.o.u.k diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.e(diskCacheStrategy);
    }

    @Override
    public a_2 f(l downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.f(downsampleStrategy);
    }

    /**
     * This sets v and returns this without calling super.h(), unlike the other overrides.
     */
    @Override
    public a_2 h() {
        v = true;
        return this;
    }

    @Override
    public a_2 i() {
        return (AppRequestBuilder<TranscodeType>) super.i();
    }

    @Override
    public a_2 j() {
        return (AppRequestBuilder<TranscodeType>) super.j();
    }

    @Override
    public a_2 k() {
        return (AppRequestBuilder<TranscodeType>) super.k();
    }

    @Override
    public a_2 m(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.m(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> n(int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.n(resourceId);
    }

    @Override
    public a_2 o(h priority) {
        return (AppRequestBuilder<TranscodeType>) super.o(priority);
    }

    @Override
    public a_2 q(n option, Object value) {
        return (AppRequestBuilder<TranscodeType>) super.q(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> r(m signature) {
        return (AppRequestBuilder<TranscodeType>) super.r(signature);
    }

    @Override
    public a_2 s(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.s(skipMemoryCache);
    }

    /**
     * This calls u(transformation, true) instead of super.t.
     */
    @Override
    public a_2 t(s transformation) {
        return (AppRequestBuilder<TranscodeType>) u(transformation, true);
    }

    @Override
    public a_2 x(boolean isTransformationAllowed) {
        return (AppRequestBuilder<TranscodeType>) super.x(isTransformationAllowed);
    }

    /**
     * F and H both delegate to super.I. The raw AppRequestBuilder cast drops the TranscodeType
     * parameter.
     */
    @Override
    public j F(Uri uri) {
        return (AppRequestBuilder) super.I(uri);
    }

    @Override
    public j G(Integer i) {
        return (AppRequestBuilder) super.G(i);
    }

    @Override
    public j H(Object model) {
        return (AppRequestBuilder) super.I(model);
    }

    @Override
    public j y(e requestListener) {
        return (AppRequestBuilder<TranscodeType>) super.y(requestListener);
    }

    /**
     * Delegates to c_5 rather than Object.clone, so copies go through the parent's copy logic.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        return c_5();
    }
}
