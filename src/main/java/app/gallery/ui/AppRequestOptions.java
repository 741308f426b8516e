package app.gallery.ui;

import c.b.a.h;
import c.b.a.o.m;
import c.b.a.o.n;
import c.b.a.o.s;
import c.b.a.o.u.k;
import c.b.a.o.w.c.l;
import c.b.a.s.a_2;
import c.b.a.s.f;

/**
 * Request options base de la app.
 */
public final class AppRequestOptions extends f implements Cloneable {
    /**
     * Used by AppRequestManager.s to wrap options of any other class into this type.
     */
    public AppRequestOptions applyOptions(a_2<?> options) {
        return (AppRequestOptions) super.a(options);
    }

    /**
     * Each override only narrows the return with a cast. It throws ClassCastException if the
     * parent returns an object of another type.
     */
    @Override
    public a_2 a(a_2 other) {
        return (AppRequestOptions) super.a(other);
    }

    @Override
    public a_2 b() {
        return (AppRequestOptions) super.b();
    }

    @Override
    public a_2 c_5() {
        return (AppRequestOptions) super.c_5();
    }

    /**
     * clone returns the same result as c_5, so both copy paths agree.
     */
    @Override
    public Object clone() {
        return (AppRequestOptions) super.c_5();
    }

    @Override
    public a_2 d(Class decodeClass) {
        return (AppRequestOptions) super.d(decodeClass);
    }

    @Override
    public a_2 e(k diskCacheStrategy) {
        return (AppRequestOptions) super.e(diskCacheStrategy);
    }

    @Override
    public a_2 f(l downsampleStrategy) {
        return (AppRequestOptions) super.f(downsampleStrategy);
    }

    /**
     * Unlike the other overrides, this sets v directly and returns this without calling super.h().
     */
    @Override
    public a_2 h() {
        v = true;
        return this;
    }

    @Override
    public a_2 i() {
        return (AppRequestOptions) super.i();
    }

    @Override
    public a_2 j() {
        return (AppRequestOptions) super.j();
    }

    @Override
    public a_2 k() {
        return (AppRequestOptions) super.k();
    }

    @Override
    public a_2 m(int overrideWidth, int overrideHeight) {
        return (AppRequestOptions) super.m(overrideWidth, overrideHeight);
    }

    @Override
    public a_2 n(int placeholderResId) {
        return (AppRequestOptions) super.n(placeholderResId);
    }

    @Override
    public a_2 o(h priority) {
        return (AppRequestOptions) super.o(priority);
    }

    @Override
    public a_2 q(n option, Object value) {
        return (AppRequestOptions) super.q(option, value);
    }

    @Override
    public a_2 r(m signature) {
        return (AppRequestOptions) super.r(signature);
    }

    @Override
    public a_2 s(boolean skipMemoryCache) {
        return (AppRequestOptions) super.s(skipMemoryCache);
    }

    /**
     * Goes through u with true instead of super.t.
     */
    @Override
    public a_2 t(s transformation) {
        return (AppRequestOptions) u(transformation, true);
    }

    @Override
    public a_2 x(boolean isTransformationAllowed) {
        return (AppRequestOptions) super.x(isTransformationAllowed);
    }
}
