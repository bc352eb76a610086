package com.bravodor.ui.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

// Options whose inherited calls are routed to the typed variants below, so chained calls keep this type.
public final class AppRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Each override below forwards to a typed method with the same effect, so callers holding this
     * class keep getting AppRequestOptions back for further chaining.
     */
    @Override
    public BaseRequestOptions sizeMultiplier(float sizeMultiplier) {
        return scale(sizeMultiplier);
    }

    @Override
    public BaseRequestOptions a(Drawable drawable) {
        return placeholder(drawable);
    }

    @Override
    public BaseRequestOptions priority(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public BaseRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return setDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public BaseRequestOptions downsample(DownsampleStrategy strategy) {
        return setDownsample(strategy);
    }

    @Override
    public BaseRequestOptions a(g value) {
        return transform(value);
    }

    @Override
    public BaseRequestOptions set(Option option, Object value) {
        return setOption(option, value);
    }

    @Override
    public BaseRequestOptions a(Transformation transformation) {
        return transformBitmap(transformation);
    }

    @Override
    public BaseRequestOptions decode(Class clazz) {
        return setResourceClass(clazz);
    }

    @Override
    public BaseRequestOptions a(boolean flag) {
        return setFlagOne(flag);
    }

    @Override
    public BaseRequestOptions b() {
        // Copying goes through copyOptions so the copy is still this type.
        return copyOptions();
    }

    @Override
    public BaseRequestOptions override(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public BaseRequestOptions apply(BaseRequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public BaseRequestOptions b(boolean flag) {
        return setFlagTwo(flag);
    }

    @Override
    public Object clone() {
        // clone also returns an AppRequestOptions, the same as b().
        return copyOptions();
    }

    @Override
    public BaseRequestOptions e() {
        return applyCenterCrop();
    }

    @Override
    public BaseRequestOptions f() {
        return applyFitCenter();
    }

    @Override
    public BaseRequestOptions g() {
        return applyCenterInside();
    }

    @Override
    public BaseRequestOptions h() {
        return applyCircleCrop();
    }

    @Override
    public BaseRequestOptions i() {
        return applyExtraOne();
    }

    @Override
    public BaseRequestOptions j() {
        return applyExtraTwo();
    }

    public AppRequestOptions scale(float sizeMultiplier) {
        // Each typed method calls the superclass version and casts its result; the cast assumes
        // the superclass returns this object or a copy of it of the same runtime type.
        return (AppRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    public AppRequestOptions setFlagOne(boolean sizeMultiplier) {
        // The parameter name does not match the flag it sets; it is passed through unchanged.
        return (AppRequestOptions)super.a(sizeMultiplier);
    }

    public AppRequestOptions setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions)super.diskCacheStrategy(diskCacheStrategy);
    }

    public AppRequestOptions setPriority(Priority priority) {
        return (AppRequestOptions)super.priority(priority);
    }

    public AppRequestOptions placeholder(Drawable drawable) {
        return (AppRequestOptions)super.a(drawable);
    }

    public AppRequestOptions setFlagTwo(boolean sizeMultiplier) {
        return (AppRequestOptions)super.b(sizeMultiplier);
    }

    public AppRequestOptions overrideSize(int width, int height) {
        return (AppRequestOptions)super.override(width, height);
    }

    public AppRequestOptions transform(g transform) {
        return (AppRequestOptions)super.a(transform);
    }

    public AppRequestOptions copyOptions() {
        // Copies keep this runtime type because the superclass copy is cast back here.
        return (AppRequestOptions)super.b();
    }

    public <Y> AppRequestOptions setOption(@NonNull Option<Y> option, @NonNull Y value) {
        // The generic signature ties the value type to the option, which the untyped override
        // above cannot check.
        return (AppRequestOptions)super.set(option, value);
    }

    public AppRequestOptions setResourceClass(@NonNull Class<?> clazz) {
        return (AppRequestOptions)super.decode(clazz);
    }

    public AppRequestOptions setDownsample(@NonNull DownsampleStrategy value) {
        return (AppRequestOptions)super.downsample(value);
    }

    public AppRequestOptions applyCenterCrop() {
        return (AppRequestOptions)super.e();
    }
    public AppRequestOptions applyFitCenter() {
        return (AppRequestOptions)super.f();
    }

    public AppRequestOptions applyCenterInside() {
        return (AppRequestOptions)super.g();
    }

    public AppRequestOptions applyCircleCrop() {
        return (AppRequestOptions)super.h();
    }

    public AppRequestOptions transformBitmap(@NonNull Transformation<Bitmap> value) {
        return (AppRequestOptions)super.a(value);
    }

    public AppRequestOptions applyOptions(BaseRequestOptions<?> options) {
        // Merges the given options into these and returns this type.
        return (AppRequestOptions)super.apply(options);
    }

    public AppRequestOptions applyExtraOne() {
        return (AppRequestOptions)super.i();
    }

    public AppRequestOptions applyExtraTwo() {
        return (AppRequestOptions)super.j();
    }
}
