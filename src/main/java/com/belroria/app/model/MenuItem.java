/*
 * Holds a drawer row's icon and label as resource ids; the label can be replaced after
 * construction, the icon cannot.
 */
package com.belroria.app.model;

/**
 * A drawer row: icon and label resources.
 */
public class MenuItem {

    private int icon;
    private int text;

    public MenuItem(int icon, int text) {
        this.icon = icon;
        this.text = text;
    }

    public int getIcon() {
        return icon;
    }

    public int getText() {
        return text;
    }

    public void setText(int text) {
        this.text = text;
    }
}
