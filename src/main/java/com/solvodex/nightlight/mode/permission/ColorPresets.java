/*
 * Maps a kelvin value to an RGB triple with piecewise logarithmic and power curves, split at
 * temperature 66 (kelvin divided by 100), reached through the shared singleton instance.
 */
package com.solvodex.nightlight.mode.permission;

import java.util.Arrays;
import java.util.List;

/**
 * Converts a color temperature in kelvin to clamped R, G, B components.
 */
public final class ColorPresets {
    public static final ColorPresets instance = new ColorPresets();

    private ColorPresets() {
    }

    public final int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    public final List<Integer> kelvinToRgb(int kelvin) {
        // Integer division truncates to whole hundreds before widening. For example, 3450 K gives
        // 34.0, which yields red 255, green 189 and blue 135.
        double temperature = kelvin / 100;
        int red;
        int blue;
        int green;
        if (temperature <= 66) {
            red = 255;
            green = (int) (99.4708025861 * Math.log(temperature) - 161.1195681661);
            if (temperature <= 19) {
                blue = 0;
            } else {
                blue = (int) (138.5177312231 * Math.log(temperature - 10) - 305.0447927307);
            }
        } else {
            red = (int) (329.698727446 * Math.pow((temperature - 60), -0.1332047592));
            green = (int) (288.1221695283 * Math.pow((temperature - 60), -0.0755148492));
            blue = 255;
        }
        // Clamping keeps every channel in 0..255. For example, kelvin 100 to 199 gives temperature
        // 1, where the log is 0 and green comes out as -161, which clamps to 0.
        return Arrays.asList(clamp(red, 0, 255), clamp(green, 0, 255), clamp(blue, 0, 255));
    }

}
