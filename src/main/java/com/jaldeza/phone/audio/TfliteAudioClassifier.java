/*
 * Assigns a short audio buffer to one of a fixed set of sound classes, with a confidence score, an
 * "interesting" flag and a debug string of per-class scores. When the bundled model asset is
 * listed and loads, the buffer is trimmed or padded to the model's input size and the model's
 * category labels are folded into the class set by keyword matching. Otherwise, or if inference
 * throws, a heuristic scores the classes from loudness, zero-crossing rate and envelope variation.
 * Both paths then share the same steps: priors, sharpening, normalization, top-two selection,
 * confidence calibration, a flat-distribution check and per-class thresholds.
 */
package com.jaldeza.phone.audio;

import android.content.Context;
import android.util.Log;

import com.jaldeza.phone.model.ClassificationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.tensorflow.lite.support.audio.TensorAudio;
import org.tensorflow.lite.support.label.Category;
import org.tensorflow.lite.task.audio.classifier.AudioClassifier;
import org.tensorflow.lite.task.audio.classifier.Classifications;

/**
 * YAMNet-based classifier with strict fallback behavior.
 */
public final class TfliteAudioClassifier implements SoundClassifier {
  private static final String TAG = "TfliteAudioClassifier";
  private static final String MODEL_PATH = "models/yamnet.tflite";
  /**
   * Every score map is built from this array, so its order is the map's iteration order, the order
   * of the debug string and the tie-break order in topTwo.
   */
  private static final String[] TAXONOMY = new String[] {
    "human_speech",
    "human_shout",
    "footsteps_movement",
    "vehicle_engine",
    "drone_propeller",
    "machinery",
    "animal_bird",
    "animal_mammal",
    "weather_wind",
    "weather_rain",
    "gunshot_explosion",
    "alarm_siren",
    "impact_break",
    "water",
    "unknown"
  };

  /**
   * The keyword lists are tried in a fixed order in mapLabelToTaxon, and the first list with any
   * substring hit wins, so a word shared by two lists goes to the earlier one.
   */
  private static final String[] KW_HUMAN_SPEECH = new String[] {
    "speech", "conversation", "narration", "male speech", "female speech", "whisper",
    "speaking", "talking", "voice", "child speech", "babbling"
  };
  private static final String[] KW_HUMAN_SHOUT = new String[] {
    "shout", "yell", "scream", "shriek", "crying", "cry", "wail", "moan"
  };
  private static final String[] KW_FOOTSTEPS = new String[] {
    "footstep", "footsteps", "walk", "walking", "run", "running", "stomp", "march"
  };
  /**
   * These are checked before the vehicle list, so a label naming both an aircraft and an engine
   * maps to drone_propeller.
   */
  private static final String[] KW_DRONE = new String[] {
    "drone", "uav", "quadcopter", "propeller", "rotor", "helicopter", "aircraft", "airplane", "aeroplane", "jet", "plane"
  };
  private static final String[] KW_VEHICLE = new String[] {
    "engine", "vehicle", "car", "truck", "bus", "motorcycle", "motorbike", "train", "subway", "diesel", "idling", "revving"
  };
  private static final String[] KW_MACHINERY = new String[] {
    "machinery", "machine", "generator", "compressor", "chainsaw", "drill", "saw", "power tool", "fan", "blower"
  };
  private static final String[] KW_BIRD = new String[] {
    "bird", "chirp", "tweet", "crow", " owl", "pigeon", "rooster", "bird vocalization"
  };
  private static final String[] KW_MAMMAL = new String[] {
    "dog", "bark", "howl", "cat", "meow", "cow", "horse", "pig", "goat", "sheep", "wolf", "roar", "growl", "monkey", "bear"
  };
  private static final String[] KW_WIND = new String[] {
    "wind", "gust", "storm", "thunder", "rustling leaves", "leaves", "gale"
  };
  private static final String[] KW_RAIN = new String[] {
    "rain", "raindrop", "drizzle", "hail"
  };
  private static final String[] KW_GUNSHOT = new String[] {
    "gunshot", "gun fire", "rifle", "pistol", "shot", "explosion", "blast", "fireworks"
  };
  private static final String[] KW_ALARM = new String[] {
    "siren", "alarm", "buzzer", "horn", "klaxon"
  };
  private static final String[] KW_IMPACT = new String[] {
    "glass", "breaking", "crash", "thump", "slam", "hit", "clatter", "knock", "bang"
  };
  private static final String[] KW_WATER = new String[] {
    "water", "stream", "river", "ocean", "sea", "splash", "drip", "faucet"
  };

  private final AudioClassifier classifier;
  private final TensorAudio tensorAudio;
  /**
   * True only if "yamnet.tflite" was found when listing the "models" asset folder; if false,
   * classify goes straight to the heuristic.
   */
  private final boolean modelDeclared;

  public TfliteAudioClassifier(Context context) {
    boolean declared;
    try {
      // The folder is listed first so that a missing model takes the logged fallback path instead
      // of relying on the load call to throw.
      String[] assets = context.getAssets().list("models");
      declared = false;
      if (assets != null) {
        for (String a : assets) {
          if ("yamnet.tflite".equals(a)) {
            declared = true;
            break;
          }
        }
      }
    } catch (Exception ignored) {
      declared = false;
    }
    this.modelDeclared = declared;

    AudioClassifier loadedClassifier = null;
    TensorAudio loadedTensorAudio = null;
    if (declared) {
      try {
        AudioClassifier.AudioClassifierOptions options =
            AudioClassifier.AudioClassifierOptions.builder()
                .setMaxResults(5)
                .setScoreThreshold(0.05f)
                .build();
        loadedClassifier = AudioClassifier.createFromFileAndOptions(context, MODEL_PATH, options);
        loadedTensorAudio = loadedClassifier.createInputTensorAudio();
        Log.i(
            TAG,
            "Classifier initialized. model="
                + MODEL_PATH
                + " buffer="
                + loadedClassifier.getRequiredInputBufferSize()
                + " format="
                + loadedClassifier.getRequiredTensorAudioFormat());
      } catch (Exception e) {
        Log.w(TAG, "Failed to initialize TFLite audio classifier; using fallback", e);
      }
    } else {
      Log.i(TAG, "Classifier model missing; using fallback heuristic");
    }
    this.classifier = loadedClassifier;
    this.tensorAudio = loadedTensorAudio;
  }

  @Override
  public ClassificationResult classify(short[] buffer, int sampleRateHz) {
    // An empty or null buffer gets the label "empty" instead of a taxonomy class, with zero
    // confidence and not flagged.
    if (buffer == null || buffer.length == 0) {
      return ClassificationResult.of("empty", 0f, false, "empty=1.00");
    }

    if (!modelDeclared || classifier == null || tensorAudio == null) {
      return fallbackHeuristic(buffer);
    }

    try {
      if (sampleRateHz != 16000) {
        // Only logged; the samples are not resampled, so another rate is fed to the model
        // unchanged.
        Log.w(TAG, "Unexpected sample rate " + sampleRateHz + "Hz; classifier tuned for 16000Hz");
      }
      int required = (int) classifier.getRequiredInputBufferSize();
      // The model needs a fixed number of samples, so the buffer is cut to its newest samples or
      // front-padded with zeros.
      short[] alignedBuffer = normalizeLength(buffer, required);
      tensorAudio.load(alignedBuffer);

      List<Classifications> outputs = classifier.classify(tensorAudio);
      Map<String, Float> scores = mapOutputsToTaxonomy(outputs);
      TopPair top = topTwo(scores);
      String dominant = top.firstLabel;
      float conf = calibrateConfidence(scores, top);
      // A near-uniform spread overrides the top class with "unknown" and caps confidence at 0.12,
      // which isTaxonomyInteresting never flags.
      if (isFlatDistribution(top, scores)) {
        dominant = "unknown";
        conf = Math.min(conf, 0.12f);
      }
      boolean interesting = isTaxonomyInteresting(dominant, conf);
      if (dominant == null || dominant.isBlank()) {
        return ClassificationResult.of("unknown", 0f, false, formatMap(scores));
      }
      return ClassificationResult.of(
          dominant,
          conf,
          interesting,
          "mode=tflite top="
              + fmt(top.firstScore)
              + " margin="
              + fmt(top.firstScore - top.secondScore)
              + " "
              + formatMap(scores));
    } catch (Exception e) {
      // A failure during inference still yields a result, built from the heuristic on the
      // original, unaligned buffer.
      Log.w(TAG, "Classifier inference failed; falling back", e);
      return fallbackHeuristic(buffer);
    }
  }

  /**
   * Scores every class as a weighted sum of three features, each scaled to 0..1, then runs the
   * same shaping and confidence steps as the model path and tags the debug string "mode=fallback".
   */
  private static ClassificationResult fallbackHeuristic(short[] buffer) {
    float db = rmsDb(buffer);
    float zcr = zeroCrossingRate(buffer);
    float variation = envelopeVariation(buffer);

    // Maps loudness linearly from -72 dB (0) to -25 dB (1); for example -48.5 dB gives (23.5 / 47)
    // = 0.5.
    float energyNorm = clamp01((db + 72f) / 47f);
    float zcrNorm = clamp01(zcr / 0.35f);
    float variationNorm = clamp01(variation / 0.55f);

    LinkedHashMap<String, Float> scores = zeroTaxonomyScores();
    // A triangle that is 1 when zcrNorm is 0.36 and falls to 0 at 0 and at 0.72; zcrNorm 0.18
    // gives 1 - 0.18/0.36 = 0.5.
    float midZcr = clamp01(1f - (Math.abs(zcrNorm - 0.36f) / 0.36f));
    float lowZcr = 1f - zcrNorm;

    scores.put("human_speech", clamp01((0.42f * energyNorm) + (0.28f * midZcr) + (0.3f * variationNorm)));
    scores.put("human_shout", clamp01((0.65f * energyNorm) + (0.35f * variationNorm)));
    scores.put("footsteps_movement", clamp01((0.35f * energyNorm) + (0.55f * variationNorm) + (0.1f * lowZcr)));
    scores.put("vehicle_engine", clamp01((0.62f * energyNorm) + (0.25f * (1f - variationNorm)) + (0.13f * (1f - Math.abs(zcrNorm - 0.24f)))));
    scores.put("drone_propeller", clamp01((0.58f * energyNorm) + (0.3f * (1f - variationNorm)) + (0.12f * (1f - Math.abs(zcrNorm - 0.55f)))));
    scores.put("machinery", clamp01((0.58f * energyNorm) + (0.3f * (1f - variationNorm)) + (0.12f * (1f - Math.abs(zcrNorm - 0.28f)))));
    scores.put("animal_bird", clamp01((0.72f * zcrNorm) + (0.2f * variationNorm) + (0.08f * energyNorm)));
    scores.put("animal_mammal", clamp01((0.38f * energyNorm) + (0.3f * midZcr) + (0.32f * variationNorm)));
    scores.put("weather_wind", clamp01((0.52f * lowZcr) + (0.32f * (1f - variationNorm)) + (0.16f * (1f - energyNorm))));
    scores.put("weather_rain", clamp01((0.45f * (1f - energyNorm)) + (0.3f * zcrNorm) + (0.25f * (1f - variationNorm))));
    scores.put("gunshot_explosion", clamp01((0.85f * energyNorm) + (0.15f * zcrNorm)));
    scores.put("alarm_siren", clamp01((0.55f * energyNorm) + (0.45f * zcrNorm)));
    scores.put("impact_break", clamp01((0.45f * energyNorm) + (0.55f * zcrNorm)));
    scores.put("water", clamp01((0.35f * (1f - energyNorm)) + (0.35f * zcrNorm) + (0.3f * (1f - variationNorm))));
    // A small constant keeps unknown in the running after sharpening and normalization.
    scores.put("unknown", 0.05f);

    // Reduce wind bias if speech-like dynamics are present.
    float speechScore = scores.getOrDefault("human_speech", 0f);
    float windScore = scores.getOrDefault("weather_wind", 0f);
    // A level above -58 dB means energyNorm above about 0.30; the speech bonus and wind cut apply
    // only when speech scores at least 85 percent of wind.
    if (db > -58f && variationNorm > 0.2f && speechScore >= (0.85f * windScore)) {
      scores.put("human_speech", clamp01(speechScore + 0.1f));
      scores.put("weather_wind", clamp01(windScore * 0.80f));
    }

    applyClassPriors(scores);
    // Uses a stronger exponent than the model path's 1.35, because the heuristic scores sit close
    // together.
    sharpenDistribution(scores, 1.7f);
    normalize(scores);
    TopPair top = topTwo(scores);
    String dominant = top.firstLabel;
    float conf = calibrateConfidence(scores, top);
    if (isFlatDistribution(top, scores)) {
      dominant = "unknown";
      conf = Math.min(conf, 0.12f);
    }
    boolean interesting = isTaxonomyInteresting(dominant, conf);

    return ClassificationResult.of(
        dominant,
        conf,
        interesting,
        "mode=fallback top=" + fmt(top.firstScore) + " margin=" + fmt(top.firstScore - top.secondScore) + " " + formatMap(scores));
  }

  /**
   * Keeps the tail of a long buffer and left-pads a short one; with required 15600, a 16000-sample
   * buffer loses its first 400 samples, and a 10000-sample buffer gets 5600 leading zeros. A
   * required size of zero or less returns the buffer as is.
   */
  private static short[] normalizeLength(short[] buffer, int required) {
    if (required <= 0) {
      return buffer;
    }
    if (buffer.length == required) {
      return buffer;
    }
    if (buffer.length > required) {
      int start = buffer.length - required;
      return Arrays.copyOfRange(buffer, start, buffer.length);
    }
    short[] padded = new short[required];
    int start = required - buffer.length;
    System.arraycopy(buffer, 0, padded, start, buffer.length);
    return padded;
  }

  /**
   * Sums each category's score into the class its label maps to, so several labels can add up in
   * one class. Then it raises "unknown" when the model is unsure, and shapes the result into a
   * distribution that sums to 1. A null output list yields "unknown" = 1 with no shaping.
   */
  private static Map<String, Float> mapOutputsToTaxonomy(List<Classifications> outputs) {
    LinkedHashMap<String, Float> scores = zeroTaxonomyScores();
    if (outputs == null) {
      scores.put("unknown", 1.0f);
      return scores;
    }

    float maxRawScore = 0f;
    float totalRawScore = 0f;
    // Raw scores are tracked before mapping so the unknown lift reflects the model's own
    // certainty, not the grouped sums.
    for (Classifications c : outputs) {
      if (c == null || c.getCategories() == null) {
        continue;
      }
      for (Category category : c.getCategories()) {
        if (category == null || category.getLabel() == null) {
          continue;
        }
        String label = category.getLabel().toLowerCase(Locale.US);
        float score = category.getScore();
        maxRawScore = Math.max(maxRawScore, score);
        totalRawScore += Math.max(0f, score);
        String mapped = mapLabelToTaxon(label);
        float old = scores.getOrDefault(mapped, 0f);
        scores.put(mapped, old + Math.max(0f, score));
      }
    }

    // If model confidence looks weak/flat, lift the unknown bucket.
    if (maxRawScore < 0.18f) {
      // For example, a best raw score of 0.10 adds (0.18 - 0.10) * 2 = 0.16 to unknown; a raw
      // total of 0.30 adds a further 0.15 below.
      scores.put("unknown", scores.getOrDefault("unknown", 0f) + (0.18f - maxRawScore) * 2.0f);
    }
    if (totalRawScore < 0.45f) {
      scores.put("unknown", scores.getOrDefault("unknown", 0f) + (0.45f - totalRawScore));
    }
    scores.put("unknown", scores.getOrDefault("unknown", 0f) + 0.02f);

    applyClassPriors(scores);
    sharpenDistribution(scores, 1.35f);
    normalize(scores);
    return scores;
  }

  /**
   * Normalizes the label, then returns the first class whose keyword list has a substring hit. For
   * example "Vehicle horn" matches "vehicle" before the alarm list's "horn" is tried, so it
   * becomes vehicle_engine. Labels matching no list go to "unknown".
   */
  private static String mapLabelToTaxon(String labelRaw) {
    if (labelRaw == null || labelRaw.isBlank()) {
      return "unknown";
    }
    String label = normalizeLabelText(labelRaw);
    if (matchesAny(label, KW_HUMAN_SPEECH)) return "human_speech";
    if (matchesAny(label, KW_HUMAN_SHOUT)) return "human_shout";
    if (matchesAny(label, KW_FOOTSTEPS)) return "footsteps_movement";
    if (matchesAny(label, KW_DRONE)) return "drone_propeller";
    if (matchesAny(label, KW_VEHICLE)) return "vehicle_engine";
    if (matchesAny(label, KW_MACHINERY)) return "machinery";
    // " owl" must start a word, so "howl" and "growl" go on to the mammal list.
    if (matchesAny(" " + label, KW_BIRD)) return "animal_bird";
    if (matchesAny(label, KW_MAMMAL)) return "animal_mammal";
    if (matchesAny(label, KW_WIND)) return "weather_wind";
    if (matchesAny(label, KW_RAIN)) return "weather_rain";
    if (matchesAny(label, KW_GUNSHOT)) return "gunshot_explosion";
    if (matchesAny(label, KW_ALARM)) return "alarm_siren";
    if (matchesAny(label, KW_IMPACT)) return "impact_break";
    if (matchesAny(label, KW_WATER)) return "water";
    return "unknown";
  }

  /**
   * Thresholds differ by class, so a gunshot at 0.15 is flagged but speech needs 0.30. Bird,
   * weather, water and unknown are never flagged, and any label outside the switch needs 0.35.
   */
  private static boolean isTaxonomyInteresting(String label, float confidence) {
    if (label == null) {
      return false;
    }
    switch (label) {
      case "human_speech":
        return confidence >= 0.30f;
      case "human_shout":
        return confidence >= 0.22f;
      case "footsteps_movement":
        return confidence >= 0.28f;
      case "vehicle_engine":
        return confidence >= 0.24f;
      case "drone_propeller":
        return confidence >= 0.18f;
      case "machinery":
        return confidence >= 0.24f;
      case "gunshot_explosion":
        return confidence >= 0.15f;
      case "alarm_siren":
        return confidence >= 0.18f;
      case "impact_break":
        return confidence >= 0.22f;
      case "animal_mammal":
        return confidence >= 0.40f;
      case "animal_bird":
      case "weather_wind":
      case "weather_rain":
      case "water":
      case "unknown":
        return false;
      default:
        return confidence >= 0.35f;
    }
  }

  /**
   * Multiplies each score by its class weight, so threat-like classes gain and ambient classes
   * lose before normalization; negative results become 0.
   */
  private static void applyClassPriors(Map<String, Float> scores) {
    if (scores == null || scores.isEmpty()) {
      return;
    }
    // The keys are copied first so the loop does not iterate the live key set while it writes
    // values.
    for (String key : new ArrayList<>(scores.keySet())) {
      float value = scores.getOrDefault(key, 0f);
      float prior = classPrior(key);
      scores.put(key, Math.max(0f, value * prior));
    }
  }

  /**
   * Weights above 1 favour a class and weights below 1 damp it; labels not listed, including
   * "unknown", keep weight 1.
   */
  private static float classPrior(String label) {
    if (label == null) {
      return 1f;
    }
    switch (label) {
      case "human_speech":
        return 1.18f;
      case "human_shout":
        return 1.25f;
      case "footsteps_movement":
        return 1.10f;
      case "drone_propeller":
        return 1.18f;
      case "vehicle_engine":
        return 1.08f;
      case "machinery":
        return 1.05f;
      case "gunshot_explosion":
        return 1.35f;
      case "alarm_siren":
        return 1.22f;
      case "impact_break":
        return 1.20f;
      case "animal_bird":
        return 0.88f;
      case "animal_mammal":
        return 0.95f;
      case "weather_wind":
      case "weather_rain":
      case "water":
        return 0.82f;
      default:
        return 1f;
    }
  }

  /**
   * Raising each score to a power above 1 widens the gaps between classes; 0.6 and 0.4 at gamma 2
   * become 0.36 and 0.16. The 1e-6 offset leaves zero entries as tiny positive values, and gamma
   * of 1 or less changes nothing.
   */
  private static void sharpenDistribution(Map<String, Float> scores, float gamma) {
    if (scores == null || scores.isEmpty() || gamma <= 1f) {
      return;
    }
    for (String key : new ArrayList<>(scores.keySet())) {
      float value = Math.max(0f, scores.getOrDefault(key, 0f));
      scores.put(key, (float) Math.pow(value + 1e-6f, gamma));
    }
  }

  private static TopPair topTwo(Map<String, Float> scores) {
    if (scores == null || scores.isEmpty()) {
      return new TopPair("unknown", 0f, "unknown", 0f);
    }
    ArrayList<Map.Entry<String, Float>> entries = new ArrayList<>(scores.entrySet());
    // List.sort is stable, so tied scores keep taxonomy order and the earlier class wins.
    entries.sort(Comparator.comparingDouble((Map.Entry<String, Float> e) -> e.getValue() == null ? 0d : e.getValue()).reversed());
    Map.Entry<String, Float> first = entries.get(0);
    // With a single entry the runner-up is the same entry, which gives a margin of zero.
    Map.Entry<String, Float> second = entries.size() > 1 ? entries.get(1) : entries.get(0);
    return new TopPair(
        first.getKey() == null ? "unknown" : first.getKey(),
        first.getValue() == null ? 0f : first.getValue(),
        second.getKey() == null ? "unknown" : second.getKey(),
        second.getValue() == null ? 0f : second.getValue());
  }

  /**
   * All three tests must hold: top score below 0.20, lead under 0.04, and entropy above 86 percent
   * of the maximum.
   */
  private static boolean isFlatDistribution(TopPair top, Map<String, Float> scores) {
    float margin = top.firstScore - top.secondScore;
    float entropyNorm = normalizedEntropy(scores);
    return top.firstScore < 0.20f && margin < 0.04f && entropyNorm > 0.86f;
  }

  /**
   * Mixes top score, lead over the runner-up and low entropy; with top 0.40, second 0.20 and
   * entropy 0.70 the result is 0.18 + 0.07 + 0.06 = 0.31.
   */
  private static float calibrateConfidence(Map<String, Float> scores, TopPair top) {
    float margin = Math.max(0f, top.firstScore - top.secondScore);
    float entropyNorm = normalizedEntropy(scores);
    float sharpness = 1f - entropyNorm;
    return clamp01((0.45f * top.firstScore) + (0.35f * margin) + (0.20f * sharpness));
  }

  /**
   * Shannon entropy of the positive-normalized scores divided by ln of the entry count; a uniform
   * map gives 1 and a single nonzero class gives 0. An empty or all-zero map counts as fully flat.
   */
  private static float normalizedEntropy(Map<String, Float> scores) {
    if (scores == null || scores.isEmpty()) {
      return 1f;
    }
    float sum = 0f;
    for (Float v : scores.values()) {
      if (v != null && v > 0f) {
        sum += v;
      }
    }
    if (sum <= 1e-6f) {
      return 1f;
    }
    // At least two entries are assumed so that ln(n) is never zero.
    int n = Math.max(2, scores.size());
    double entropy = 0.0;
    for (Float v : scores.values()) {
      float p = v == null ? 0f : (v / sum);
      if (p > 1e-9f) {
        entropy += (-p) * Math.log(p);
      }
    }
    double maxEntropy = Math.log(n);
    if (maxEntropy <= 1e-9) {
      return 1f;
    }
    return clamp01((float) (entropy / maxEntropy));
  }

  private static String fmt(float value) {
    // Uses the US locale so the decimal separator is always a point, whatever the device locale.
    return String.format(Locale.US, "%.2f", value);
  }

  /**
   * The best and second-best class with their scores, as chosen by topTwo.
   */
  private record TopPair(String firstLabel, float firstScore, String secondLabel, float secondScore) {
  }

  private static LinkedHashMap<String, Float> zeroTaxonomyScores() {
    LinkedHashMap<String, Float> map = new LinkedHashMap<>();
    for (String k : TAXONOMY) {
      map.put(k, 0f);
    }
    return map;
  }

  /**
   * Scales the scores in place so the positive ones sum to 1. If they sum to nearly zero, only
   * unknown is set to 1 and the other entries are left as they were.
   */
  private static void normalize(Map<String, Float> scores) {
    if (scores == null || scores.isEmpty()) {
      return;
    }
    float sum = 0f;
    for (Float v : scores.values()) {
      if (v != null && v > 0f) {
        sum += v;
      }
    }
    if (sum <= 1e-6f) {
      scores.put("unknown", 1f);
      return;
    }
    // Writing to keys that already exist is not a structural change, so writing during this loop
    // is allowed.
    for (String k : scores.keySet()) {
      float v = scores.getOrDefault(k, 0f);
      scores.put(k, Math.max(0f, v / sum));
    }
  }

  private static String topKey(Map<String, Float> scores) {
    String top = "unknown";
    float best = -1f;
    if (scores == null || scores.isEmpty()) {
      return top;
    }
    for (Map.Entry<String, Float> e : scores.entrySet()) {
      float v = e.getValue() == null ? 0f : e.getValue();
      if (v > best) {
        best = v;
        top = e.getKey();
      }
    }
    return top;
  }

  /**
   * Produces "key=0.00" pairs separated by spaces, in the map's iteration order.
   */
  private static String formatMap(Map<String, Float> map) {
    if (map == null || map.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    int i = 0;
    for (Map.Entry<String, Float> e : map.entrySet()) {
      if (i++ > 0) sb.append(" ");
      sb.append(e.getKey())
          .append("=")
          .append(String.format(Locale.US, "%.2f", e.getValue()));
    }
    return sb.toString();
  }

  private static boolean containsAny(String haystack, String... needles) {
    for (String n : needles) {
      if (haystack.contains(n)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Plain substring test, not whole-word, so "run" also matches "running"; blank keywords are
   * skipped.
   */
  private static boolean matchesAny(String normalizedText, String[] keywords) {
    if (normalizedText == null || normalizedText.isBlank() || keywords == null) {
      return false;
    }
    for (String keyword : keywords) {
      if (keyword == null || keyword.isBlank()) {
        continue;
      }
      if (normalizedText.contains(keyword)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Lower-cases the label, turns underscores and all other non-alphanumeric characters into
   * spaces, then collapses runs of spaces; "Vehicle_horn, car" becomes "vehicle horn car".
   */
  private static String normalizeLabelText(String value) {
    String raw = value == null ? "" : value.toLowerCase(Locale.US);
    raw = raw.replace('_', ' ');
    StringBuilder sb = new StringBuilder(raw.length());
    for (int i = 0; i < raw.length(); i++) {
      char c = raw.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == ' ') {
        sb.append(c);
      } else {
        sb.append(' ');
      }
    }
    return sb.toString().replaceAll("\\s+", " ").trim();
  }

  private static float clamp01(float value) {
    if (value < 0f) return 0f;
    return Math.min(value, 1f);
  }

  /**
   * RMS level in dB relative to full scale, so a constant 32767 gives about 0 dB. Silence, or a
   * level of 1e-9 or below, is fixed at -120 dB.
   */
  private static float rmsDb(short[] buffer) {
    if (buffer == null || buffer.length == 0) {
      return -120f;
    }
    double sum = 0.0;
    for (short s : buffer) {
      double normalized = s / 32768.0;
      sum += normalized * normalized;
    }
    double rms = Math.sqrt(sum / buffer.length);
    if (rms <= 1e-9) {
      return -120f;
    }
    return (float) (20.0 * Math.log10(rms));
  }

  /**
   * The share of adjacent sample pairs that change sign, with zero counted as positive; for
   * example 3 sign changes over 5 samples give 3 / 4 = 0.75.
   */
  private static float zeroCrossingRate(short[] buffer) {
    if (buffer == null || buffer.length < 2) {
      return 0f;
    }
    int crossings = 0;
    short prev = buffer[0];
    for (int i = 1; i < buffer.length; i++) {
      short cur = buffer[i];
      if ((prev >= 0 && cur < 0) || (prev < 0 && cur >= 0)) {
        crossings++;
      }
      prev = cur;
    }
    return crossings / (float) (buffer.length - 1);
  }

  /**
   * Coefficient of variation (standard deviation over mean) of the RMS of 256-sample windows. At
   * least two full windows are needed, and a trailing partial window is ignored; 1000 samples give
   * 3 windows and leave 232 samples out.
   */
  private static float envelopeVariation(short[] buffer) {
    if (buffer == null || buffer.length < 256) {
      return 0f;
    }
    int windowSize = 256;
    int windows = buffer.length / windowSize;
    if (windows < 2) {
      return 0f;
    }
    double sum = 0.0;
    double sumSq = 0.0;
    for (int w = 0; w < windows; w++) {
      int start = w * windowSize;
      double e = 0.0;
      for (int i = 0; i < windowSize; i++) {
        double n = buffer[start + i] / 32768.0;
        e += n * n;
      }
      double rms = Math.sqrt(e / windowSize);
      sum += rms;
      sumSq += rms * rms;
    }
    double mean = sum / windows;
    if (mean <= 1e-9) {
      return 0f;
    }
    // Guarded at zero because rounding in sumSq/windows minus mean² can go slightly negative for
    // an almost steady envelope.
    double var = Math.max(0.0, (sumSq / windows) - (mean * mean));
    double std = Math.sqrt(var);
    return (float) (std / mean);
  }
}
