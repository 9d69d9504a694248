package com.bramebex.sdk.view.crouton;

/**
 * Callback interface to inform the application about lifecycle events on a
 * current Crouton.
 */
public interface LifecycleCallback {

    /**
     * Called when a Crouton is now visible to the user.
     */
    public void onDisplayed();

    /**
     * Called when a Crouton is no longer visible to the user.
     */
    public void onRemoved();
}
