package com.jaldeza.phone.audio;

import com.jaldeza.phone.model.ClassificationResult;

/**
 * Classifies one window of 16-bit mono PCM.
 */
public interface SoundClassifier {
    ClassificationResult classify(short[] buffer, int sampleRateHz);
}
