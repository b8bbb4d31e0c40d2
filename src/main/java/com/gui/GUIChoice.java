package com.gui;

import javax.microedition.lcdui.Image;

/**
 *      Interface GUIChoice
 *
 */
public interface GUIChoice {
    /** Аналог констаты <code>Choice.EXCLUSIVE</code>*/
    public final static int EXCLUSIVE = 1;
    /** Аналог констаты <code>Choice.MULTIPLE</code>*/
    public final static int MULTIPLE = 2;
    /** Аналог констаты <code>Choice.IMPLICIT</code>*/
    public final static int IMPLICIT = 3;
    /** Аналог констаты <code>Choice.POPUP</code>*/
    public final static int POPUP = 4;

    /**
     * <br>Аналог для <code>Choice.append(java.lang.String stringPart, javax.microedition.lcdui.Image imagePart)</code>
     * @param stringPart
     * @param imagePart
     */
    public void append(java.lang.String stringPart, javax.microedition.lcdui.Image imagePart);

    /**
     * <br>Аналог для <code>Choice.delete(int elementNum)</code>
     * @param elementNum
     */
    public void delete(int elementNum);

    /**
     * <br>Аналог для <code>Choice.deleteAll()</code>
     */
    public void deleteAll();

    /**
     * <br>Аналог для <code>Choice.isSelected(int elementNum)</code>
     * @param elementNum
     */
    public boolean isSelected(int elementNum);

    /**
     * <br>Аналог для <code>Choice.getImage(int elementNum)</code>
     * @param index
     */
    public javax.microedition.lcdui.Image getImage(int index);

    /**
     * Все изображения элементов
     */
    public javax.microedition.lcdui.Image[] getImages();

    /**
     * <br>Аналог для <code>Choice.getSelectedIndex()</code>
     */
    public int getSelectedIndex();

    /**
     * <br>Аналог для <code>Choice.getString(int elementNum)</code>
     * @param index
     */
    public java.lang.String getString(int index);

    /**
     * Все строки элементов
     */
    public java.lang.String[] getItems();

    /**
     * <br>Аналог для <code>Choice.getType</code>
     */
    public int getType();

    /**
     * <br>Аналог для <code>Choice.getSelectedFlags(boolean[] selectedArray_return)</code>
     */
    public boolean[] getSelectedFlags();

    /**
     * <br>Аналог для <code>Choice.setSelectedFlags(boolean selectedArray)</code>
     * @param selectedArray 
     */
    public void setSelectedFlags(boolean[] selectedArray);

    /**
     * <br>Аналог для <code>Choice.set(int elementNum, String stringPart, Image imagePart)</code>
     * @param stringPart
     * @param imagePart
     */
    public void set(int index, java.lang.String stringPart, javax.microedition.lcdui.Image imagePart);

    /**
     * <br>Аналог для <code>Choice.setSelectedFlag(int elementNum, boolean selected)</code>
     * @param elementNum
     * @param selected
     */
    public void setSelectedFlag(int elementNum, boolean selected);

    /**
     * <br>Аналог для <code>Choice.size()</code>
     */
    public int size();
}
