/*
 * Contract for a component that is started and stopped, keeps a current scene state and notifies
 * registered listeners of new states.
 */
package com.prirono.bio2.renderer.sandbox.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirono.bio2.renderer.sandbox.model.RendererSandboxSceneState;

public interface SandboxRendererConsumer {

    void start();

    void stop();

    void subscribe(@Nullable Listener listener);

    void unsubscribe(@Nullable Listener listener);

    @NonNull
    RendererSandboxSceneState getCurrentState();

    interface Listener {
        /**
         * The state is declared nullable, so a listener may be handed null and has to cope with
         * it.
         */
        void onRendererSandboxState(@Nullable RendererSandboxSceneState state);
    }
}
