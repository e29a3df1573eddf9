package com.gardevia.game.utils;

/**
 * Коды ошибок.
 */
public class ErrorCodes {

    /** Не определён графический рендерер. */
    public static final int UNDEFINED_GRAPHICS_RENDERER = 0;

    /** Не определён URL кэша. */
    public static final int UNDEFINED_CACHE_URL = 1;

    /** Ошибка чтения видеочипа. */
    public static final int VIDEO_CHIP_READ_ERROR = 2;
}
