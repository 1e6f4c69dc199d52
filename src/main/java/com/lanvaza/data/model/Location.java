package com.lanvaza.data.model;

/**
 * A place offered on the location screen: a name and a detail line, such as the address of a
 * suggested place. Recent locations are kept by name only, so their detail is "".
 */
public class Location {
    public String name;
    public String detail;

    public Location(String name, String detail) {
        this.name = name;
        this.detail = detail;
    }

    @Override
    public String toString() {
        return name + " " + detail;
    }
}
