/*
 * Static entry points that obtain Glide's request manager for a context, fragment or activity and
 * cast it to AppRequestManager; if Glide returns another manager class, the cast throws
 * ClassCastException.
 */
package com.bravodor.ui.util;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideHelper {

  public static AppRequestManager requestManager(Context context) {
    return (AppRequestManager) Glide.with(context);
  }

  public static AppRequestManager requestManager(Fragment fragment) {
    return (AppRequestManager) Glide.with(fragment);
  }

  public static AppRequestManager requestManager(FragmentActivity activity) {
    return (AppRequestManager) Glide.with(activity);
  }

}
