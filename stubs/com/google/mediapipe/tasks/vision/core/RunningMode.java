/* Stand-in for MediaPipe's RunningMode (MediaPipe tasks are not served): how a vision task is fed. */
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE,
    VIDEO,
    LIVE_STREAM
}
