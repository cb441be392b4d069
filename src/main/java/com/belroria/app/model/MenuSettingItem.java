/*
 * Adds to a drawer row the resource ids of the on and off images and a switch value that can be
 * changed after construction.
 */
package com.belroria.app.model;

/**
 * A drawer row with a switch: the on/off images and the switch value.
 */
public class MenuSettingItem extends MenuItem {

    private int onImage;
    private int offImage;
    private int id;
    private boolean value;

    public MenuSettingItem(int icon, int text, int onImage, int offImage, int id, boolean value) {
        super(icon, text);
        this.onImage = onImage;
        this.offImage = offImage;
        this.id = id;
        this.value = value;
    }

    public int getOnImage() {
        return onImage;
    }

    public int getOffImage() {
        return offImage;
    }

    /**
     * Current switch state; a caller picks getOnImage or getOffImage from it.
     */
    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
