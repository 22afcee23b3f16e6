/*
 * Converts raw 0–255 axis bytes to 1 − axes[0]/128 (0 gives 1, 128 gives 0), returning 0 for
 * invalid input or inside the 0.25 dead zone.
 */
package com.prirono.bio2.activities;

final class PicoJoystickAxis {
    private PicoJoystickAxis() {}

    static float vertical(int[] axes) {
        if (axes == null || axes.length < 2 || axes[1] < 0 || axes[1] > 255 ||
                axes[0] < 0 || axes[0] > 255 ||
                (axes[1] == 0 && axes[0] == 0)) return 0f;
        float value = 1f - axes[0] / 128f;
        return Math.abs(value) < 0.25f ? 0f : value;
    }
}
