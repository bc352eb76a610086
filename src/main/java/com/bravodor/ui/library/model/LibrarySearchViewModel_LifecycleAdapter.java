package com.bravodor.ui.library.model;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Relays resume and destroy to the view model: it reloads audios each time the owner resumes and
 * lets go of the owner once it is destroyed.
 */
public class LibrarySearchViewModel_LifecycleAdapter implements GeneratedAdapter {
  final LibrarySearchViewModel viewModel;

  LibrarySearchViewModel_LifecycleAdapter(LibrarySearchViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    // Without a logger the call always runs; with one, approveCall decides.
    boolean hasLogger = logger != null;
    // There are no any-event handlers to run.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("workGetAudios", 1)) {
        viewModel.workGetAudios();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      if (!hasLogger || logger.approveCall("detach", 2)) {
        viewModel.detach(owner);
      }
      return;
    }
  }
}
