/*
 * One game server's name, image, current and maximum online counts, and three status flags.
 */
package com.gardevia.game.schemas;

public class Server {
    public String  name;
    public String  image_url;
    /**
     * Boxed types stay null when a value is absent, so unboxing them without a null check throws
     * NullPointerException.
     */
    public Integer online;
    public Integer max_online;
    public Boolean double_exp;
    public Boolean update;
    public Boolean shipping;

    public Server() {}

    public Server(String name, String image_url, Integer online, Integer max_online,
                  Boolean double_exp, Boolean update, Boolean shipping) {
        this.name = name;
        this.image_url = image_url;
        this.online = online;
        this.max_online = max_online;
        this.double_exp = double_exp;
        this.update = update;
        this.shipping = shipping;
    }
}
