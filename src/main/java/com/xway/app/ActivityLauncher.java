package com.xway.app;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Starts an activity and hands its result to the callback given with that launch. Register it
 * in a field initialiser, so that it is registered before the activity is created.
 */
public class ActivityLauncher<I, O> {
    private final ActivityResultLauncher<I> launcher;
    /**
     * Only the callback of the latest launch is kept. A second launch before the first result
     * replaces it.
     */
    private ActivityResultCallback<O> callback;

    private ActivityLauncher(ActivityResultCaller caller, ActivityResultContract<I, O> contract) {
        // registerForActivityResult must be called before the caller reaches STARTED.
        launcher = caller.registerForActivityResult(contract, this::onResult);
    }

    public static ActivityLauncher<Intent, ActivityResult> register(ActivityResultCaller caller) {
        return new ActivityLauncher<>(caller, new ActivityResultContracts.StartActivityForResult());
    }

    public void launch(I input, ActivityResultCallback<O> callback) {
        this.callback = callback;
        launcher.launch(input);
    }

    private void onResult(O result) {
        ActivityResultCallback<O> target = callback;
        // Cleared first, so each callback runs at most once. A result with no pending launch, for
        // example after the activity was recreated, is dropped.
        callback = null;
        if (target != null) {
            target.onActivityResult(result);
        }
    }
}
