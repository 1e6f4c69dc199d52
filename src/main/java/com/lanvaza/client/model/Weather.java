/*
 * Weather card payload: temperature, description, place name and icon.
 */
package com.lanvaza.client.model;

public class Weather extends Source {
    public float temp;
    public String description;
    public String name;
    public String icon;
}
