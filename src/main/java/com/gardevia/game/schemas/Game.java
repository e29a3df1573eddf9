/*
 * Plain holder of update settings: download URLs, version numbers, file count, available space and
 * an update switch.
 */
package com.gardevia.game.schemas;

public class Game {
    public String  cache_url;
    public String  samp_url;
    public String  settings_file_url;
    public String  launcher_url;
    /**
     * Boxed Integers stay null when unset, while enable_update defaults to false.
     */
    public Integer space_available;
    public Integer version_launcher;
    public Integer version_game;
    public Integer version_samp;
    public Integer files_count;
    public boolean enable_update;

    public Game() {}

    /**
     * Positional callers must pass version_samp before version_game; fields are assigned by name,
     * so swapped arguments silently swap the stored versions.
     */
    public Game(String cache_url, String samp_url, String settings_file_url,
                String launcher_url, Integer space_available, Integer version_launcher,
                Integer version_samp, Integer version_game, Integer files_count,
                boolean enable_update){
        this.cache_url = cache_url;
        this.samp_url = samp_url;
        this.settings_file_url = settings_file_url;
        this.launcher_url = launcher_url;
        this.space_available = space_available;
        this.version_launcher = version_launcher;
        this.version_game = version_game;
        this.version_samp = version_samp;
        this.files_count = files_count;
        this.enable_update = enable_update;
    }
}
