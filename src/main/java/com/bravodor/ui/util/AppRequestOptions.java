/*
 * Glide request options subclass whose option setters return AppRequestOptions, so a chain of
 * calls keeps the app type. Each inherited setter is overridden to forward to a renamed method,
 * which calls the parent through super and casts the result back. AppRequestManager wraps any
 * plain RequestOptions in one of these through applyOptions before storing it.
 */
package com.bravodor.ui.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

// Options whose inherited calls are routed to the typed variants below, so chained calls keep this type.
public final class AppRequestOptions extends RequestOptions implements Cloneable {
    /**
     * The renamed variants must call the parent through super; calling sizeMultiplier on this
     * would dispatch back to this override and recurse.
     */
    @Override
    public RequestOptions sizeMultiplier(float sizeMultiplier) {
        return scale(sizeMultiplier);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public RequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return setDiskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy strategy) {
        return setDownsample(strategy);
    }

    @Override
    public RequestOptions signature(Key value) {
        return setSignature(value);
    }

    /**
     * Raw Option and Object arguments pass unchecked into the generic setOption, which binds Y
     * from the option.
     */
    @Override
    public RequestOptions set(Option option, Object value) {
        return setOption(option, value);
    }

    /**
     * Any transformation given here is passed on as a Bitmap transformation through an unchecked
     * raw call.
     */
    @Override
    public RequestOptions transform(Transformation transformation) {
        return transformBitmap(transformation);
    }

    @Override
    public RequestOptions decode(Class clazz) {
        return setResourceClass(clazz);
    }

    @Override
    public RequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return setUseUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    public RequestOptions override(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public RequestOptions apply(BaseRequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public RequestOptions skipMemoryCache(boolean flag) {
        return setSkipMemoryCache(flag);
    }

    /**
     * Cloning goes through copyOptions, so a copy comes back as this type whenever the parent's
     * clone keeps the runtime class.
     */
    @Override
    public RequestOptions clone() {
        return copyOptions();
    }

    @Override
    public RequestOptions centerCrop() {
        return applyCenterCrop();
    }

    @Override
    public RequestOptions fitCenter() {
        return applyFitCenter();
    }

    @Override
    public RequestOptions centerInside() {
        return applyCenterInside();
    }

    @Override
    public RequestOptions circleCrop() {
        return applyCircleCrop();
    }

    @Override
    public RequestOptions dontTransform() {
        return applyDontTransform();
    }

    @Override
    public RequestOptions dontAnimate() {
        return applyDontAnimate();
    }

    /**
     * Each variant below returns whatever the parent returned, cast to this final class; a result
     * of any other class throws ClassCastException.
     */
    public AppRequestOptions scale(float sizeMultiplier) {
        return (AppRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    public AppRequestOptions setUseUnlimitedSourceGeneratorsPool(boolean flag) {
        return (AppRequestOptions)super.useUnlimitedSourceGeneratorsPool(flag);
    }

    public AppRequestOptions setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions)super.diskCacheStrategy(diskCacheStrategy);
    }

    public AppRequestOptions setPriority(Priority priority) {
        return (AppRequestOptions)super.priority(priority);
    }

    /**
     * Placeholder is overridden directly with the narrower return type instead of through a
     * renamed variant.
     */
    @Override
    public AppRequestOptions placeholder(Drawable drawable) {
        return (AppRequestOptions)super.placeholder(drawable);
    }

    public AppRequestOptions setSkipMemoryCache(boolean flag) {
        return (AppRequestOptions)super.skipMemoryCache(flag);
    }

    public AppRequestOptions overrideSize(int width, int height) {
        return (AppRequestOptions)super.override(width, height);
    }

    public AppRequestOptions setSignature(Key key) {
        return (AppRequestOptions)super.signature(key);
    }

    /**
     * Reached from clone; it must call super.clone, since clone on this would return here again
     * and loop.
     */
    public AppRequestOptions copyOptions() {
        return (AppRequestOptions)super.clone();
    }

    /**
     * Y links the value's type to the option's, so a mismatched pair fails to compile for typed
     * callers.
     */
    public <Y> AppRequestOptions setOption(@NonNull Option<Y> option, @NonNull Y value) {
        return (AppRequestOptions)super.set(option, value);
    }

    public AppRequestOptions setResourceClass(@NonNull Class<?> clazz) {
        return (AppRequestOptions)super.decode(clazz);
    }

    public AppRequestOptions setDownsample(@NonNull DownsampleStrategy value) {
        return (AppRequestOptions)super.downsample(value);
    }

    public AppRequestOptions applyCenterCrop() {
        return (AppRequestOptions)super.centerCrop();
    }
    public AppRequestOptions applyFitCenter() {
        return (AppRequestOptions)super.fitCenter();
    }

    public AppRequestOptions applyCenterInside() {
        return (AppRequestOptions)super.centerInside();
    }

    public AppRequestOptions applyCircleCrop() {
        return (AppRequestOptions)super.circleCrop();
    }

    /**
     * Only Bitmap transformations are accepted when this is called directly.
     */
    public AppRequestOptions transformBitmap(@NonNull Transformation<Bitmap> value) {
        return (AppRequestOptions)super.transform(value);
    }

    /**
     * AppRequestManager calls this on a freshly created instance to copy a plain RequestOptions
     * into this type; the argument goes to the parent apply and the result is cast back.
     */
    public AppRequestOptions applyOptions(BaseRequestOptions<?> options) {
        return (AppRequestOptions)super.apply(options);
    }

    /**
     * DontTransform and dontAnimate get renamed variants here; the builder class does not override
     * them.
     */
    public AppRequestOptions applyDontTransform() {
        return (AppRequestOptions)super.dontTransform();
    }

    public AppRequestOptions applyDontAnimate() {
        return (AppRequestOptions)super.dontAnimate();
    }
}
