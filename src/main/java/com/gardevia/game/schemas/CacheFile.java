/*
 * Holds one cached file's name, local path, download URL and byte size, set through public fields
 * or the constructor.
 */
package com.gardevia.game.schemas;

public class CacheFile {
    public String name;
    public String path;
    public String url;
    public long   size;

    public CacheFile() {}

    public CacheFile(String name, String path, String url, long size) {
        this.name = name;
        this.path = path;
        this.url  = url;
        this.size = size;
    }
}
