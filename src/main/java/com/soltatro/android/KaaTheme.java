/*
 * Shared constants: eight fully opaque ARGB colours, each with an alpha byte of 0xFF, and three
 * integer sizes.
 */
package com.soltatro.android;

final class KaaTheme {
    static final int BG = 0xFF05070A;
    static final int SURFACE = 0xFF0B1210;
    static final int CARD = 0xFF101915;
    static final int BORDER = 0xFF24382D;
    static final int MUTED = 0xFF9FB0A7;
    static final int TEXT = 0xFFF3F6F4;
    static final int ACCENT = 0xFF19C37D;
    static final int GLOW = 0xFF3EF0A0;

    static final int PAGE_PADDING = 22;
    static final int POWER_SIZE = 246;
    static final int CARD_RADIUS = 22;
}
