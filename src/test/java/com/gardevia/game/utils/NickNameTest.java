/*
 * Pins down NickName's three helpers by example. normalize is expected to trim, split on runs of
 * spaces, tabs or underscores, capitalize each word, lower-case the rest and join the words with
 * one underscore. validate returns null for a valid nick, or an error text whose opening words
 * name the rule broken. display swaps the underscore for a space.
 */
package com.gardevia.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NickNameTest {

    @Test
    public void normalizeJoinsWordsCapitalized() {
        assertEquals("Ivan_Petrov", NickName.normalize("  ivan__PETROV "));
        assertEquals("Пётр_Ёжиков", NickName.normalize("пётр \t ёЖИКОВ"));
        // Null and blank input both normalize to an empty string, not to null.
        assertEquals("", NickName.normalize(null));
        assertEquals("", NickName.normalize("   "));
    }

    @Test
    public void validateNeedsTwoWordsOfOneAlphabetWithinLength() {
        assertNull(NickName.validate("Ivan_Petrov"));
        assertNull(NickName.validate("Пётр_Ёжиков"));
        // Null and empty input get the same prompt to enter a nick.
        assertTrue(NickName.validate("").startsWith("Введите"));
        assertTrue(NickName.validate(null).startsWith("Введите"));
        for (String twoWords : new String[]{"Ivan", "Ivan_", "Ivan_Petrov_Jr"})
            assertTrue(twoWords, NickName.validate(twoWords).startsWith("Ник — это имя и фамилия"));
        // Each case breaks one letter rule: mixed alphabets, a one-letter name, a digit, a
        // lower-case start.
        for (String letters : new String[]{"Ivan_Петров", "I_Petrov", "Ivan_Petr0v", "ivan_Petrov"})
            assertTrue(letters, NickName.validate(letters).startsWith("Имя и фамилия — только буквы"));
        // 10 + 1 + 9 = 20 characters passes and 10 + 1 + 10 = 21 fails, so the limit is 20
        // including the underscore.
        assertNull(NickName.validate("Abcdefghij_Abcdefghi"));
        assertTrue(NickName.validate("Abcdefghij_Abcdefghij").startsWith("Слишком длинный ник"));
    }

    @Test
    public void displayShowsSpace() {
        assertEquals("Ivan Petrov", NickName.display("Ivan_Petrov"));
        assertEquals("", NickName.display(null));
    }
}
