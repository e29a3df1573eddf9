package com.gardevia.game.utils;

import java.util.regex.Pattern;

/**
 * Нормализация и валидация игрового ника.
 *
 * Ник = "Имя_Фамилия": два слова, соединённые через '_'.
 */
public final class NickName {

    /** Максимум длины целого ника "Имя_Фамилия". */
    public static final int MAX_LENGTH = 20;

    /** Одна фамилия/имя = заглавная + 1..14 строчных буквы (всего 2..15). */
    private static final Pattern LATIN =
            Pattern.compile("[A-Z][a-z]{1,14}");
    /**
     * Ё and ё lie outside the А-Я and а-я ranges, so they are listed separately.
     */
    private static final Pattern CYRILLIC =
            Pattern.compile("[А-ЯЁ][а-яё]{1,14}");

    private NickName() {
    }

    /** Первая буква заглавная, остальные строчные. */
    private static String cap(String s) {
        // substring(0, 1) would throw on an empty string.
        if (s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    /** Нормализует ввод к виду "Имя_Фамилия": '_' → пробел, лишнее — схлопнуто. */
    public static String normalize(String raw) {
        if (raw == null) return "";
        // Example: "  ivan__PETROV " becomes "Ivan_Petrov"; blank input yields "".
        String[] parts = raw.trim().replace('_', ' ').replaceAll("\\s+", " ").split(" ");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append('_');
            sb.append(cap(p));
        }
        return sb.toString();
    }

    /**
     * Проверяет ник вида "Имя_Фамилия".
     * @return {@code null} — ник валиден; иначе человекочитаемая причина.
     */
    public static String validate(String nick) {
        if (nick == null || nick.isEmpty()) {
            return "Введите имя и фамилию через пробел";
        }
        // split drops trailing empties, so "Ivan_" gives one part and is rejected.
        String[] parts = nick.split("_");
        if (parts.length != 2) {
            return "Ник — это имя и фамилия через пробел, например «Иван Петров»";
        }
        // Both words must use the same alphabet; "Ivan_Петров" fails.
        boolean latin = LATIN.matcher(parts[0]).matches()
                && LATIN.matcher(parts[1]).matches();
        boolean cyrillic = CYRILLIC.matcher(parts[0]).matches()
                && CYRILLIC.matcher(parts[1]).matches();
        if (!latin && !cyrillic) {
            return "Имя и фамилия — только буквы, обе русскими или обе английскими";
        }
        // Each word allows 15 letters, but the whole nick with '_' is capped: 10+1+10 = 21 fails.
        if (nick.length() > MAX_LENGTH) {
            return "Слишком длинный ник: не больше " + MAX_LENGTH + " букв вместе с пробелом";
        }
        return null;
    }

    /** Для показа: "Имя_Фамилия" → "Имя Фамилия". */
    public static String display(String nick) {
        return nick == null ? "" : nick.replace('_', ' ');
    }
}
