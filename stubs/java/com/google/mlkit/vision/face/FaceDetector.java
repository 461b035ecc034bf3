/*
 * Stand-in for ML Kit face detection, which no registry here serves and whose model cannot run
 * here. getClient always fails, so FacePresenceDetector runs its own legacy detector alone.
 */
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.List;

public interface FaceDetector extends Closeable {
    Task<List<Face>> process(InputImage image);

    @Override
    void close();
}
