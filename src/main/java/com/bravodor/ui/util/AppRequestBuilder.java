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
import com.bumptech.glide.load.g;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

// Request builder whose inherited calls are routed to the typed variants below, so chained calls keep this type.
public class AppRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {

    /**
     * Each override below forwards to a typed method, so a chain started on this builder stays an
     * AppRequestBuilder and keeps the typed methods available.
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
    public RequestBuilder a() {
        // Every cloning path, a(), b() and clone(), ends in cloneBuilder so a copy keeps this
        // type.
        return cloneBuilder();
    }

    @Override
    public RequestBuilder apply(BaseRequestOptions options) {
        return applyOptions(options);
    }

    @Override
    public RequestBuilder a(RequestListener requestListener) {
        return addListener(requestListener);
    }

    @Override
    public RequestBuilder load(Object model) {
        // Both load overloads go through typed wrappers so the builder returned after load can
        // still be chained as this type.
        return loadModel(model);
    }

    @Override
    public RequestBuilder load(String string) {
        return loadString(string);
    }

    @Override
    public BaseRequestOptions b() {
        return cloneBuilder();
    }

    @Override
    public BaseRequestOptions override(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public BaseRequestOptions b(boolean flag) {
        return setFlagTwo(flag);
    }

    @Override
    public RequestBuilder b(RequestListener requestListener) {
        // a and b take listeners through separate wrappers; addListener and setRequestListener
        // only forward to them.
        return setRequestListener(requestListener);
    }

    @Override
    public Object clone() {
        return cloneBuilder();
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

    /**
     * Package-private, so builders are created by AppRequestManager.asType.
     */
    AppRequestBuilder(@NonNull Glide glide, RequestManager requestManager, @NonNull Class transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    public AppRequestBuilder<TranscodeType> scale(float sizeMultiplier) {
        // Each typed method casts the superclass result; this holds only while the superclass
        // returns this builder or a copy of the same runtime type.
        return (AppRequestBuilder)super.sizeMultiplier(sizeMultiplier);
    }

    public AppRequestBuilder<TranscodeType> setFlagOne(boolean sizeMultiplier) {
        // The parameter name does not match the flag it sets; it is passed through unchanged.
        return (AppRequestBuilder)super.a(sizeMultiplier);
    }

    public AppRequestBuilder<TranscodeType> setDiskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder)super.diskCacheStrategy(diskCacheStrategy);
    }

    public AppRequestBuilder<TranscodeType> setPriority(@NonNull Priority priority) {
        return (AppRequestBuilder)super.priority(priority);
    }

    public AppRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        return (AppRequestBuilder)super.a(drawable);
    }

    public AppRequestBuilder<TranscodeType> setFlagTwo(boolean sizeMultiplier) {
        return (AppRequestBuilder)super.b(sizeMultiplier);
    }

    public AppRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        return (AppRequestBuilder)super.override(width, height);
    }

    public AppRequestBuilder<TranscodeType> transform(@NonNull g transform) {
        return (AppRequestBuilder)super.a(transform);
    }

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
        return (AppRequestBuilder) super.e();
    }
    public AppRequestBuilder<TranscodeType> applyFitCenter() {
        return (AppRequestBuilder) super.f();
    }

    public AppRequestBuilder<TranscodeType> applyCenterInside() {
        return (AppRequestBuilder)super.g();
    }

    public AppRequestBuilder<TranscodeType> applyCircleCrop() {
        return (AppRequestBuilder)super.h();
    }

    public AppRequestBuilder<TranscodeType> transformBitmap(@NonNull Transformation<Bitmap> value) {
        return (AppRequestBuilder)super.a(value);
    }

    public AppRequestBuilder<TranscodeType> applyOptions(BaseRequestOptions<?> options) {
        // Options are applied to this builder and the same type is returned for chaining.
        return (AppRequestBuilder)super.apply(options);
    }

    public AppRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        return (AppRequestBuilder)super.a(requestListener);
    }

    public AppRequestBuilder<TranscodeType> setRequestListener(RequestListener<TranscodeType> requestListener) {
        return (AppRequestBuilder)super.b(requestListener);
    }

    public AppRequestBuilder<TranscodeType> loadModel(Object model) {
        return (AppRequestBuilder)super.load(model);
    }

    public AppRequestBuilder<TranscodeType> loadString(String string) {
        return (AppRequestBuilder)super.load(string);
    }

    public AppRequestBuilder<TranscodeType> cloneBuilder() {
        // cloneBuilder is the single place the superclass copy is cast back, so every clone path
        // depends on it.
        return (AppRequestBuilder) super.a();
    }
}
