/*
 * A stroke point, linked both ways; Java serialization skips the links.
 */
package com.teltario.supernotepro.brush;

public class PathNode
{
    public float x, y;

    public transient PathNode prev;
    public transient PathNode next;

    public PathNode(float x, float y)
    {
        this.x = x;
        this.y = y;
    }
}
