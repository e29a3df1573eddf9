/*
 * Defines a contract of two argument-less void methods, save and getValues.
 */
package com.gardevia.core;

public interface ISaveableFragment {
    void save();
    void getValues();
}
