/*
 * Provides three standalone checks: a relative file name test, a brightness clamp, and a parser
 * that turns bracketed text into a long array or null.
 */
package com.lorradex.platformer;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AndroidAPIKt {
    public static final boolean isSafeAppFileName(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        if (StringsKt.isBlank(name) || name.length() > 200 || StringsKt.startsWith(name, "/", false) || StringsKt.contains(name, '\\', false)) {
            return false;
        }
        List<String> parts = StringsKt.split(name, new char[]{'/'}, false, 0);
        for (String part : parts) {
            // Splitting on '/' yields empty parts for doubled or trailing slashes, so "a//b" and
            // "a/" fail, as does any ".." step, while "saves/level1.dat" passes.
            if ("..".equals(part) || part.length() == 0) {
                return false;
            }
        }
        return true;
    }

    public static final float normalizeScreenBrightness(float f) {
        // Negative input maps to -1, input above 1 maps to 1, and the rest pass through: -0.2
        // gives -1, 1.5 gives 1, and 0.4 stays 0.4.
        if (f < 0.0f) {
            return -1.0f;
        }
        return f > 1.0f ? 1.0f : f;
    }

    // Parses a bracketed, comma-separated list of up to 32 non-negative numbers; returns null when invalid.
    public static final long[] parseVibratePattern(String patternJson) {
        Intrinsics.checkNotNullParameter(patternJson, "patternJson");
        String trimmed = StringsKt.trim(patternJson).toString();
        if (!StringsKt.startsWith(trimmed, "[", false) || !StringsKt.endsWith(trimmed, "]", false)) {
            return null;
        }
        if (trimmed.length() >= 2 && StringsKt.startsWith(trimmed, "[", false) && StringsKt.endsWith(trimmed, "]", false)) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }
        List<String> parts = StringsKt.split(trimmed, new char[]{','}, false, 0);
        if (!parts.isEmpty() && parts.size() <= 32) {
            for (String part : parts) {
                if (StringsKt.isBlank(part)) {
                    return null;
                }
            }
            // A part that does not parse as a long, such as "1.5" or a value past the long range,
            // throws and ends in the final null. For example, " [0, 200,100] " gives {0, 200,
            // 100}, while "[]" leaves one blank part and gives null.
            try {
                long[] pattern = new long[parts.size()];
                for (int i = 0; i < pattern.length; i++) {
                    long value = Long.parseLong(StringsKt.trim(parts.get(i)).toString());
                    if (value < 0) {
                        return null;
                    }
                    pattern[i] = value;
                }
                return pattern;
            } catch (Exception e) {
            }
        }
        return null;
    }
}
