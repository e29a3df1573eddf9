/*
 * Holds a player count in one public mutable field.
 */
package com.gardevia.game.adapters;

public class ReadMonitoring {

    public int numplayers;
}
