/*
 * Extends Glide's request builder so that chained configuration calls return AppRequestBuilder
 * instead of the base type. Each inherited option method is overridden to forward to a
 * same-purpose method under a different name. That method calls the superclass version through
 * super and casts the result back. Instances come from AppRequestManager.asType, which passes
 * along the manager's Glide, context and requested transcode class. The casts hold only while the
 * inherited methods return an AppRequestBuilder; any other returned type raises ClassCastException
 * at the call site.
 */
package com.bravodor.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

// Request builder whose inherited calls are routed to the typed variants below, so chained calls keep this type.
public class AppRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {

    /**
     * Inherited calls land here and move to scale. Scale must reach the parent through super,
     * since calling sizeMultiplier on this would come back to this override and recurse without
     * end.
     */
    @Override
    public BaseRequestOptions sizeMultiplier(float sizeMultiplier) {
        return scale(sizeMultiplier);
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
    public BaseRequestOptions signature(Key value) {
        return setSignature(value);
    }

    @Override
    public BaseRequestOptions set(Option option, Object value) {
        return setOption(option, value);
    }

    @Override
    public BaseRequestOptions transform(Transformation transformation) {
        return transformBitmap(transformation);
    }

    @Override
    public BaseRequestOptions decode(Class clazz) {
        return setResourceClass(clazz);
    }

    @Override
    public BaseRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return setUseUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    public RequestBuilder clone() {
        // Every cloning path ends in cloneBuilder so a copy keeps this type.
        return cloneBuilder();
    }

    @Override
    public RequestBuilder apply(BaseRequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public RequestBuilder load(Object model) {
        return loadModel(model);
    }

    /**
     * A String argument binds to this overload at compile time, so string loads go to loadString
     * rather than loadModel.
     */
    @Override
    public RequestBuilder load(String string) {
        return loadString(string);
    }

    @Override
    public BaseRequestOptions override(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public BaseRequestOptions skipMemoryCache(boolean flag) {
        return setSkipMemoryCache(flag);
    }

    @Override
    public RequestBuilder listener(RequestListener requestListener) {
        // listener and addListener take listeners through separate paths; listener forwards to
        // setRequestListener.
        return setRequestListener(requestListener);
    }

    @Override
    public BaseRequestOptions centerCrop() {
        return applyCenterCrop();
    }

    @Override
    public BaseRequestOptions fitCenter() {
        return applyFitCenter();
    }

    @Override
    public BaseRequestOptions centerInside() {
        return applyCenterInside();
    }

    @Override
    public BaseRequestOptions circleCrop() {
        return applyCircleCrop();
    }

    /**
     * Package-private, so code outside this package gets builders through AppRequestManager.asType
     * instead of constructing them.
     */
    AppRequestBuilder(@NonNull Glide glide, RequestManager requestManager, @NonNull Class transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    /**
     * Returns what the parent returned, cast to this type; if the parent returned another builder
     * class, the cast throws ClassCastException.
     */
    public AppRequestBuilder<TranscodeType> scale(float sizeMultiplier) {
        return (AppRequestBuilder)super.sizeMultiplier(sizeMultiplier);
    }

    public AppRequestBuilder<TranscodeType> setUseUnlimitedSourceGeneratorsPool(boolean flag) {
        return (AppRequestBuilder)super.useUnlimitedSourceGeneratorsPool(flag);
    }

    public AppRequestBuilder<TranscodeType> setDiskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder)super.diskCacheStrategy(diskCacheStrategy);
    }

    public AppRequestBuilder<TranscodeType> setPriority(@NonNull Priority priority) {
        return (AppRequestBuilder)super.priority(priority);
    }

    /**
     * Placeholder is overridden with a narrower return type, so it needs no separately named
     * variant.
     */
    @Override
    public AppRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        return (AppRequestBuilder)super.placeholder(drawable);
    }

    public AppRequestBuilder<TranscodeType> setSkipMemoryCache(boolean flag) {
        return (AppRequestBuilder)super.skipMemoryCache(flag);
    }

    public AppRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        return (AppRequestBuilder)super.override(width, height);
    }

    public AppRequestBuilder<TranscodeType> setSignature(@NonNull Key key) {
        return (AppRequestBuilder)super.signature(key);
    }

    /**
     * Y ties the value to the option's declared type; the raw set override above reaches this
     * method through an unchecked call.
     */
    public <Y> AppRequestBuilder<TranscodeType> setOption(@NonNull Option<Y> option, @NonNull Y value) {
        return (AppRequestBuilder)super.set(option, value);
    }

    public AppRequestBuilder<TranscodeType> setResourceClass(@NonNull Class<?> clazz) {
        return (AppRequestBuilder)super.decode(clazz);
    }

    public AppRequestBuilder<TranscodeType> setDownsample(@NonNull DownsampleStrategy value) {
        return (AppRequestBuilder)super.downsample(value);
    }

    public AppRequestBuilder<TranscodeType> applyCenterCrop() {
        return (AppRequestBuilder) super.centerCrop();
    }
    public AppRequestBuilder<TranscodeType> applyFitCenter() {
        return (AppRequestBuilder) super.fitCenter();
    }

    public AppRequestBuilder<TranscodeType> applyCenterInside() {
        return (AppRequestBuilder)super.centerInside();
    }

    public AppRequestBuilder<TranscodeType> applyCircleCrop() {
        return (AppRequestBuilder)super.circleCrop();
    }

    /**
     * Only a Transformation of Bitmap is accepted here, while the raw transform override above
     * passes along whatever transformation it receives.
     */
    public AppRequestBuilder<TranscodeType> transformBitmap(@NonNull Transformation<Bitmap> value) {
        return (AppRequestBuilder)super.transform(value);
    }

    /**
     * Accepts any options object, including a plain RequestOptions, hands it to the parent apply
     * and casts the result back.
     */
    public AppRequestBuilder<TranscodeType> applyOptions(BaseRequestOptions<?> options) {
        return (AppRequestBuilder)super.apply(options);
    }

    /**
     * Overridden under its own name with the narrower return type; the parent call goes through
     * super so this override is not re-entered.
     */
    @Override
    public AppRequestBuilder<TranscodeType> addListener(RequestListener requestListener) {
        return (AppRequestBuilder)super.addListener(requestListener);
    }

    /**
     * Typed by TranscodeType, so a listener set here must match the resource type the builder
     * produces.
     */
    public AppRequestBuilder<TranscodeType> setRequestListener(RequestListener<TranscodeType> requestListener) {
        return (AppRequestBuilder)super.listener(requestListener);
    }

    public AppRequestBuilder<TranscodeType> loadModel(Object model) {
        return (AppRequestBuilder)super.load(model);
    }

    public AppRequestBuilder<TranscodeType> loadString(String string) {
        return (AppRequestBuilder)super.load(string);
    }

    /**
     * Calls the parent clone through super; calling clone on this would loop back through the
     * override and cloneBuilder without end.
     */
    public AppRequestBuilder<TranscodeType> cloneBuilder() {
        return (AppRequestBuilder) super.clone();
    }
}
