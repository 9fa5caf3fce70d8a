/*
 * Runs execute once per start on a new thread, then calls onFinished on every listener added so
 * far, from the finally block, whether execute returned or threw.
 */
package com.purplebrain.adbuddiz.sdk.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Task {
    /**
     * Copy-on-write, so a listener added while the worker loops is missed by that loop instead of
     * breaking it.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public final void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Runs the task off the caller's thread, then tells each listener, even when it failed. */
    public final void start() {
        new Thread(new Runnable() {
            public final void run() {
                try {
                    execute();
                } finally {
                    for (Listener listener : listeners) {
                        listener.onFinished(Task.this);
                    }
                }
            }
        }).start();
    }

    protected abstract void execute();

    public interface Listener {
        void onFinished(Task task);
    }
}
