/*
 * News entry read by Firebase; @IgnoreExtraProperties makes mapping skip unknown stored keys
 * instead of warning about them.
 */
package com.gardevia.game.schemas;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class News {

    public String button;
    public String description;
    public String image_url;
    public String link;
    public String title;

    /**
     * Firebase needs this no-arg constructor before it fills the public fields.
     */
    public News() {}

    public News(String button, String description, String image_url, String link, String title) {
        this.button = button;
        this.description = description;
        this.image_url = image_url;
        this.link = link;
        this.title = title;
    }

}
