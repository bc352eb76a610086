/*
 * Glide request manager that hands out AppRequestBuilder instances and stores request options as
 * AppRequestOptions. The inherited as() is redirected to asType, which builds the custom builder
 * with this manager. The cast in asBitmap holds only if the parent's builder comes from this
 * class's as().
 */
package com.bravodor.ui.util;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {

    @Override
    public RequestBuilder as(Class resourceClass) {
        return asType(resourceClass);
    }

    public AppRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode requestManagerTreeNode, @NonNull Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @NonNull @CheckResult
    public <ResourceType> AppRequestBuilder<ResourceType> asType(@NonNull Class<ResourceType> resourceClass) {
        // Passes the manager's inherited glide and context to the builder along with this manager.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override @NonNull @CheckResult
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    // Plain options are wrapped so that requests always carry this app's options type.
    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // A plain RequestOptions is copied into a new AppRequestOptions through applyOptions; one
        // that is already AppRequestOptions is stored as given.
        if (!(options instanceof AppRequestOptions)) {
            super.setRequestOptions(new AppRequestOptions().applyOptions(options));
        } else {
            super.setRequestOptions(options);
        }
    }
}
