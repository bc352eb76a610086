package com.bravodor.ui.util

/**
 * Glide module of the application.
 */
class GlideModule: com.bumptech.glide.module.AppGlideModule()
