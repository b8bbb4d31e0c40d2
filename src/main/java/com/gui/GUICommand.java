package com.gui;

import javax.microedition.lcdui.Image;

/**
 * The <code>GUICommand</code> class is intended to hold information about an operation.
 */

public final class GUICommand
{

    /** Emulation of a "Select"/tap action on the left soft button */
    public static final int LEFT_SOFT = 1;
    /** Emulation of a "Select"/tap action on the right soft button */
    public static final int RIGHT_SOFT = 2;
    /** Emulation of a left keyboard arrow */
    public static final int LEFT = 3;
    /** Emulation of a right keyboard arrow */
    public static final int RIGHT = 4;
    /** Emulation of an up keyboard arrow */
    public static final int UP = 5;
    /** Emulation of a down keyboard arrow */
    public static final int DOWN = 6;
    /**
     * Emulation of a fire action, usually done by pressing the
     * "Select" button
     */
    public static final int FIRE = 7;
    /** Emulation of a "number-0" keyboard button */
    public static final int KEY_NUM0 = 8;
    /** Emulation of a "number-1" keyboard button */
    public static final int KEY_NUM1 = 9;
    /** Emulation of a "number-2" keyboard button */
    public static final int KEY_NUM2 = 10;
    /** Emulation of a "number-3" keyboard button */
    public static final int KEY_NUM3 = 11;
    /** Emulation of a "number-4" keyboard button */
    public static final int KEY_NUM4 = 12;
    /** Emulation of a  "number-5" keyboard button */
    public static final int KEY_NUM5 = 13;
    /** Emulation of a "number-6" keyboard button */
    public static final int KEY_NUM6 = 14;
    /** Emulation of a "number-7" keyboard button */
    public static final int KEY_NUM7 = 15;
    /** Emulation of a "number-8" keyboard button */
    public static final int KEY_NUM8 = 16;
    /** Emulation of a "number-9" keyboard button */
    public static final int KEY_NUM9 = 17;
    /** Emulation of a "Star" (*) keyboard button */
    public static final int KEY_STAR = 18;
    /** Emulation of a "pound" (#) keyboard button */
    public static final int KEY_POUND = 19;
    /**
     * The label, anchor and icon are plain mutable fields; the anchor has no setter, so it is
     * fixed at construction.
     */
    private String name;
    private int anchor;
    /**
     * Stays null unless an icon is given through the three-argument constructor or setImage.
     */
    private Image icon = null;


    /**
     * Constructor for <code>GUICommand</code> class. It initializes the
     * command label and anchor.
     */
    public GUICommand(String name, int anchor)
    {
        // The anchor is stored as given and never checked against LEFT_SOFT through KEY_POUND.
        this.name = name;
        this.anchor = anchor;
    }

    /**
     * Same as the two-argument constructor, with an icon attached; a null icon leaves the command
     * without an image.
     */
    public GUICommand(String name, Image icon, int anchor)
    {
        this.icon = icon;
        this.name = name;
        this.anchor = anchor;
    }


    /**
     * Gets the label string of the Command.
     *
     * @return label string.
     */
    public String getLabel()
    {
        return name;
    }

    /**
     * Sets the label of the Command instance.
     *
     * @param name - the label string.
     */
    public void setLabel(String name)
    {
        this.name = name;
    }

    /**
     * Gets the anchor of the Command.
     *
     * @return the anchor of the command, such as <code>LEFT_SOFT</code>,
     * <code>RIGHT_SOFT</code> and so on.
     */
    public int getAnchor()
    {
        return anchor;
    }

    /**
     * Replaces any icon given at construction; passing null removes it.
     */
    public void setImage(Image icon)
    {
        this.icon = icon;
    }


    public Image getImage()
    {
        return icon;
    }

}
