/*
 * Holds a pair of integer coordinates that are fixed at construction.
 */
package com.melvetra.pushcard.utils.geometry;

public class Point {

    private final int x;
    private final int y;


    public Point(int x, int y) {
        super();
        this.x = x;
        this.y = y;
    }
}
