/*
 * Glide's setup calls for options, component registration and manifest parsing are passed to a
 * single com.bravodor.ui.util.GlideModule, which is created in the constructor. No other module is
 * excluded. Every request manager Glide builds comes from the factory below.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.manager.Lifecycle;
import com.bravodor.ui.util.AppRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * Registers the app's Glide module with Glide and makes Glide.with hand out AppRequestManager,
 * which GlideHelper's typed entry points cast to.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final com.bravodor.ui.util.GlideModule appGlideModule;

    /**
     * The context is not used; the app's module is built without one.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new com.bravodor.ui.util.GlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so Glide skips no library module.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                // Glide calls this for each lifecycle it tracks, so every request manager it holds
                // is an AppRequestManager, never the base class.
                return new AppRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
