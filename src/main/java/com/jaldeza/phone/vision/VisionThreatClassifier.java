/*
 * Turns an optional face hint and a list of labelled detections into one of four threat labels
 * with a confidence and a reason string. A face hint short-circuits to HUMAN at full confidence.
 * Otherwise each label is normalised and counted in the first bucket it matches, in the order
 * human, machine, animal, keeping the best score and label per bucket. Thresholds are then tested
 * in that same order, and if none passes the result is UNKNOWN with the strongest score seen.
 * isAlertable marks HUMAN and MACHINE results.
 */
package com.jaldeza.phone.vision;

import com.jaldeza.phone.model.VisionDetection;

import java.util.List;
import java.util.Locale;

public final class VisionThreatClassifier {
    /**
     * All three thresholds are inclusive (>=), and each is checked only against its own bucket's
     * best score.
     */
    private static final float HUMAN_THRESHOLD = 0.45f;
    private static final float MACHINE_THRESHOLD = 0.40f;
    private static final float ANIMAL_THRESHOLD = 0.35f;

    private VisionThreatClassifier() { }

    public static ThreatDecision decide(boolean hasFaceHint, List<VisionDetection> detections) {
        if (hasFaceHint) {
            return new ThreatDecision(ThreatLabel.HUMAN, 1.0f, "face_detected");
        }
        if (detections == null || detections.isEmpty()) {
            return new ThreatDecision(ThreatLabel.UNKNOWN, 0f, "no_detections");
        }
        float bestHuman = 0f;
        float bestMachine = 0f;
        float bestAnimal = 0f;
        String bestHumanLabel = "";
        String bestMachineLabel = "";
        String bestAnimalLabel = "";
        // The continue statements put each label in at most one bucket, so a label that matches
        // both the human and machine tests counts only as human.
        for (VisionDetection item : detections) {
            if (item == null) {
                continue;
            }
            String label = normalizeLabel(item.label());
            float confidence = Math.max(0f, item.confidence());
            if (isHumanLabel(label)) {
                // The strict comparison means that on equal scores the earliest label in the list
                // is the one reported.
                if (confidence > bestHuman) {
                    bestHuman = confidence;
                    bestHumanLabel = label;
                }
                continue;
            }
            if (isMachineLabel(label)) {
                if (confidence > bestMachine) {
                    bestMachine = confidence;
                    bestMachineLabel = label;
                }
                continue;
            }
            if (isAnimalLabel(label)) {
                if (confidence > bestAnimal) {
                    bestAnimal = confidence;
                    bestAnimalLabel = label;
                }
            }
        }

        // A human result must also not be outweighed by a machine; e.g. person 0.50 with car 0.60
        // skips this branch and returns MACHINE 0.60.
        if (bestHuman >= HUMAN_THRESHOLD && bestHuman >= bestMachine) {
            return new ThreatDecision(ThreatLabel.HUMAN, bestHuman, "label=" + bestHumanLabel);
        }
        if (bestMachine >= MACHINE_THRESHOLD) {
            return new ThreatDecision(ThreatLabel.MACHINE, bestMachine, "label=" + bestMachineLabel);
        }
        if (bestAnimal >= ANIMAL_THRESHOLD) {
            return new ThreatDecision(ThreatLabel.ANIMAL, bestAnimal, "label=" + bestAnimalLabel);
        }
        // E.g. person 0.30 and car 0.35 pass no threshold, so the result is UNKNOWN with 0.35.
        float strongest = Math.max(bestHuman, Math.max(bestMachine, bestAnimal));
        return new ThreatDecision(ThreatLabel.UNKNOWN, strongest, "low_confidence");
    }

    /**
     * Maps null to an empty string, which every is*Label check rejects.
     */
    private static String normalizeLabel(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.US);
    }

    private static boolean isHumanLabel(String label) {
        if (label.isBlank()) {
            return false;
        }
        // The contains tests match substrings, so any label containing "man" or "woman" also
        // counts as human.
        return label.equals("person")
            || label.equals("human")
            || label.contains("man")
            || label.contains("woman");
    }

    private static boolean isMachineLabel(String label) {
        if (label.isBlank()) {
            return false;
        }
        return label.equals("car")
            || label.equals("truck")
            || label.equals("bus")
            || label.equals("train")
            || label.equals("motorcycle")
            || label.equals("bicycle")
            || label.equals("boat")
            || label.equals("airplane")
            || label.contains("vehicle")
            || label.contains("tractor")
            || label.contains("atv")
            || label.contains("machinery");
    }

    /**
     * The boar test excludes labels containing "board", so "skateboard", which contains "boar", is
     * not treated as an animal.
     */
    private static boolean isAnimalLabel(String label) {
        if (label.isBlank()) {
            return false;
        }
        return label.equals("bird")
            || label.equals("cat")
            || label.equals("dog")
            || label.equals("horse")
            || label.equals("sheep")
            || label.equals("cow")
            || label.equals("elephant")
            || label.equals("bear")
            || label.equals("zebra")
            || label.equals("giraffe")
            || label.contains("animal")
            || label.contains("deer")
            || label.contains("fox")
            || label.contains("hedgehog")
            || (label.contains("boar") && !label.contains("board"));
    }

    public enum ThreatLabel {
        HUMAN,
        MACHINE,
        ANIMAL,
        UNKNOWN
    }

    public record ThreatDecision(ThreatLabel label, float confidence, String reason) {
        /**
         * ANIMAL and UNKNOWN results are never alertable, whatever their confidence.
         */
        public boolean isAlertable() {
            return label == ThreatLabel.HUMAN || label == ThreatLabel.MACHINE;
        }
    }
}
