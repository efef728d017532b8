/*
 * First-in, first-out holder for hits waiting until the user can see the app; null recorders are
 * ignored.
 */
package com.belnovia.analytics;

import java.util.LinkedList;
import java.util.Queue;

class RecorderQueue {

    private Queue<AbstractRecorder> queue;

    RecorderQueue() {
        queue = new LinkedList<AbstractRecorder>();
    }

    void addRecorder(AbstractRecorder recorder) {
        if (recorder != null) {
            queue.add(recorder);
        }
    }

    /**
     * Each recorder is removed before it runs, so processing an empty queue does nothing.
     */
    void processAll() {
        while (!queue.isEmpty()) {
            AbstractRecorder recorder = queue.remove();
            recorder.performRecord();
        }
    }

    void clearAll() {
        queue.clear();
    }

}
