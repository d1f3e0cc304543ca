/* Stand-in for Firebase In-App Messaging (com.google.firebase.inappmessaging), which is not served here. */
package com.google.firebase.inappmessaging.internal.injection.modules;

import app.rx.EventEmitter;
import app.streams.QueuedEmitter;
import com.google.firebase.inappmessaging.internal.ProgramaticContextualTriggers;

/** Turns the programmatic triggers into a stream of trigger names. */
public class ProgrammaticContextualTriggerFlowableModule {
    private final ProgramaticContextualTriggers triggers;

    public ProgrammaticContextualTriggerFlowableModule(ProgramaticContextualTriggers triggers) {
        this.triggers = triggers;
    }

    /** Emits one trigger into the stream. */
    public static void a(EventEmitter emitter, String trigger) {
        emitter.onNext(trigger);
    }

    /** Subscribes the stream: every trigger raised from now on is emitted. */
    public static void b(ProgrammaticContextualTriggerFlowableModule module, QueuedEmitter emitter) {
        module.triggers.setListener(trigger -> a(emitter, trigger));
    }
}
