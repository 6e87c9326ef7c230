package org.example.widgets;

/** The fake game version's one library class; client class b extends it. */
public class Widget {
    protected int id;

    public void render() {
        System.out.println("widget " + id);
    }
}
