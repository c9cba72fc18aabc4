/*
 * Names the JobNotifier whose task set changed, prompting ForegroundJobService to re-check.
 */
package com.quanovio.nqwlibrary.background;

public class HandlerStatusEvent {
    public final JobNotifier handler;

    HandlerStatusEvent(JobNotifier handler) {
        this.handler = handler;
    }
}
