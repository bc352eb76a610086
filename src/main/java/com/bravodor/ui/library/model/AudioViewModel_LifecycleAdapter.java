/*
 * Forwards lifecycle events of an owner to the audio view model. On resume it registers the
 * content resolver and then fetches audios, on pause it unregisters the resolver, and every other
 * event is ignored.
 */
package com.bravodor.ui.library.model;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AudioViewModel_LifecycleAdapter implements GeneratedAdapter {
  final AudioViewModel viewModel;

  AudioViewModel_LifecycleAdapter(AudioViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // The any-event pass is dropped; when a logger is present, each call below runs only if the
    // logger approves that method name.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("registerContentResolver", 1)) {
        viewModel.registerContentResolver();
      }
      if (!hasLogger || logger.approveCall("workGetAudios", 1)) {
        viewModel.workGetAudios();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_PAUSE) {
      if (!hasLogger || logger.approveCall("unregisterContentResolver", 1)) {
        viewModel.unregisterContentResolver();
      }
      return;
    }
  }
}
