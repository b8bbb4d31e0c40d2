/*
 * A form item offering a list of strings with optional icons, kept in three parallel arrays
 * (items, icons, selectedFlags) of length totalItem. Each add or delete builds new arrays and
 * passes them through setAppend, which stores them, applies the selection rules of
 * setSelectedFlags and moves the cursor to the first row. paintComponent draws the label and then
 * either one drop-down field for POPUP and IMPLICIT, or one row per item with mark images for
 * EXCLUSIVE and MULTIPLE. keyComponent moves the cursor, changes flags, or for drop-down types
 * opens a ListChoice whose command writes the pick back.
 */
package com.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Реализация экрана для устройств с фреймвоком DeviceFramework. 
 * <br>Класс  - реализация "Choice"
 *
 */
public final class GUIChoiceGroup extends Component implements GUIChoice {

    /**
     * Draws the label; its text is refreshed from getLabel on each paint.
     */
    private Readline titleString;
    private int type;
    private Image[] icons;
    /** Количество итемов */
    private int totalItem;
    /**
     * Cursor row and its pixel offset, kept equal to cursorPosition * itemHeight by up, down and
     * reset. getSelectedIndex reports cursorPosition.
     */
    private int cursorY;
    private int cursorPosition;
    /**
     * Item shown in the drop-down field; setSelectedFlag moves it and delete shifts it.
     */
    private int selectedItem = 0;
    /**
     * Row height: the text font height plus 3 pixels.
     */
    private int itemHeight;
    /**
     * One flag per item, or null when the list is empty.
     */
    private boolean[] selectedFlags;
    private String[] items;

	/**
	 * Аналог конструктора <code>ChoiceGroup(String label, int choicType)</code>: <br><br>
	 *<br> Допустимые значения choiceType: 
	 *<code> GUIChoice.EXCLUSIVE  
	 * GUIChoice.MULTIPLE 
	 * @param label jstring
	 * @param choicType jint 
	 * @param stringElements String[] 
	 * @param imageElements Image[]
	 */
    public GUIChoiceGroup(String label, int choicType, 
        String[] stringElements,Image[] imageElements) {
        super(label);
        type = choicType;
        itemHeight = super.getTextFont().getHeight() + 3;
        titleString = new Readline(label);
        setAppend(stringElements, imageElements,null);
    }
    
    /**
     * Returns a new array holding totalItem copies of b, or null for an empty list, so totalItem
     * must be set first.
     */
    private boolean[] flagReset(boolean b) {
        int sz = totalItem;
        if (sz > 0) {
            boolean[] ar = new boolean[sz];
            for (int i = 0; i < sz; i++) {
                ar[i] = b;
            }
            return ar;
        }
        return null;
    }
      
    /**
     * Replaces icons with totalItem nulls; an empty list keeps the old array.
     */
    private void resetIcons() {
        int sz = totalItem;
        if (sz > 0) {
            icons = new Image[sz];
            for (int i = 0; i < sz ; i++) {
                icons[i] = null;
            } 
        }
    } 
      
    private void reset() {
        cursorY = 0;
        cursorPosition = 0;
    } 
    
    /**
     * A null string array empties the list and sends the selection back to the first row. Images
     * are kept only when there is exactly one per string; otherwise every icon becomes null.
     */
    private void setAppend(String[] stringElements, 
        Image[] imageElements,boolean[] flags) {
        if (stringElements == null) {
            totalItem = 0;
            selectedItem = 0;
            selectedFlags = flagReset(false);
            resetIcons();
        } else {
            totalItem = stringElements.length;
        }
        items = stringElements;
        if (imageElements != null && imageElements.length == totalItem) {
            icons = imageElements;
        } else resetIcons();
        // totalItem is already updated, so flags are checked against the new length; an array of
        // another length is replaced by fresh flags.
        setSelectedFlags(flags);
        reset();
    }

    /**
     * Shortens s to fit w with a trailing ellipsis: the prefix is measured with "..." in front,
     * and once it reaches w - 10 pixels the first i characters plus "..." are returned. A string
     * that already fits is returned unchanged.
     */
    private String getShowString(String s, Font f, int w) {
        if (f.stringWidth(s) > w) {
            StringBuffer sb = new StringBuffer();
            char[] ch = s.toCharArray();
            String ellipsis = "...";
            sb.append(ellipsis);
            for (int i = 0; i < s.length(); i++) {
                if (f.stringWidth(sb.toString()) >= w - 10) {
                    sb.delete(0, sb.length());
                    sb.append(ch, 0, i).append(ellipsis);
                    break;
                }
                sb.append(ch[i]);
            }
            return sb.toString();
        }
        return s;
    }

    /**
     * Moves one row down, stopping on the last item; a list with fewer than two items does not
     * move.
     */
    private void down() {
        if (totalItem > 1 && cursorPosition != totalItem - 1) {
            cursorPosition++;
            cursorY += itemHeight;
        }
    }
      
    private void up() {
        if (totalItem > 1 && cursorPosition != 0) {
            cursorPosition--;
            cursorY -= itemHeight;
        }
    }
    
    /**
     * Аналог для <code>ChoiceGroup.setSelectedFlag</code> 
     * @param elementNum
     * @param selected
     */
    public void setSelectedFlag(int elementNum, boolean selected) {
        // Out-of-range indexes are ignored. MULTIPLE sets only the given flag; EXCLUSIVE and POPUP
        // clear every flag first, so at most one stays set; IMPLICIT changes no flag. For every
        // type, selectedItem moves to elementNum, even when selected is false.
        int sz = totalItem;
        if (elementNum >= 0 && elementNum < sz) {
	    if (type == MULTIPLE) {
		selectedFlags[elementNum] = selected;
            } else if (type == EXCLUSIVE || type == POPUP) {
                for (int i = 0; i < sz; i++) selectedFlags[i] = false;
                selectedFlags[elementNum] = selected;
            } 
	    selectedItem = elementNum;
	}
    }
     
    /**
     * Returns the item height: the label height plus every row, or plus one row for POPUP. With an
     * 18-pixel label, itemHeight 17 and 4 items, an EXCLUSIVE group returns 86. The border, when
     * requested, reaches 5 more pixels, or 7 when there is no label.
     */
    int paintComponent(Graphics g, int x, int y, int width, 
            int height, boolean paintBorder) {
        int ys1, ys2 = super.getLabelFont().getHeight();
        int xs, ys, yss, iw;
        int ih, ys3 = 2, ys4, ys5 = 5;
        int ys6 = 0;
        int ith = itemHeight;
        titleString.setString(super.getLabel());
        titleString.setColor(GUIManager.getTheme().labelRGB);
        ys1 = titleString.paintComponent(g, x + 1, y + 2, width, 
            height, paintBorder);    
        // With no label, the field or rows start 4 pixels down instead of 2.
        if (ys1 == 0) {
            ys6 = 2;
            ys3 = 4;
        }
        if (this.type != GUIChoice.POPUP) {
            ys4 = totalItem * ith + ys1;
        } else {
            ys4 = ys1 + ith;
        }
        // POPUP and IMPLICIT draw a single field with a drop-down arrow in its last 20 pixels,
        // showing the item at selectedItem; the field stays empty while there are no items.
        if (this.type == GUIChoice.POPUP || this.type == GUIChoice.IMPLICIT) {
            // The field height is the label font height, not itemHeight; the shown text is cut to
            // leave 28 pixels for the border and the arrow box.
            int kx1 = x + 3;
            int kx2 = width - 7;
            int ky1 = y + ys1 + ys3;
            int kx3 = kx1 + kx2 - 20;
            int ky2 = ky1 + ys2;
            g.setColor(GUIManager.getTheme().entryFieldRGB); 
            g.fillRect(kx1, ky1, kx2, ys2);
            g.setColor(GUIManager.getTheme().entryFieldFrameRGB);
            g.drawRect(kx1, ky1, kx2, ys2);
            g.drawLine(kx3, ky1, kx3, ky2);
            g.fillTriangle(kx3 + 5, ky1 + 3, kx3 + 15, ky1 + 3, 
                kx3 + 10, ky1 + ys2 - 3);

            g.setFont(super.getTextFont());
            g.setColor(GUIManager.getTheme().entryFieldTextRGB);
            if (totalItem > 0) GUIGraphics.drawString(g, 
                getShowString(items[selectedItem], super.getTextFont(), 
                    width - 8 - 20), 
                        x + 5, y + ys1 + ys3 + 1, 0);
        } else {
            // The cursor bar is drawn first, so the mark, icon and text lie on top of it.
            if (totalItem > 0) {
                GUIManager.getTheme().gradientFill(
                    g, x, cursorY + y + ys1 + ys3, width - 1, 
                    ith, true, GUIManager.getTheme().cursorFonRGB1,
                    GUIManager.getTheme().cursorFonRGB2);
            }
            Image img;
            boolean selected;
            // Mark images from GUIManager: in this code, 0 and 1 are drawn for unselected and
            // selected MULTIPLE rows, and 2 and 3 for EXCLUSIVE rows.
            Image[] marks = GUIManager.getImages();
            xs = 3;
            ys = y + ys1 + ys3;
            for (int i = 0; i < size(); i++) {
                img = icons[i];
                selected = selectedFlags[i];
                yss = ys + ith / 2;                
                if (this.type == GUIChoice.EXCLUSIVE) {
                    if (marks != null) { 
                        iw = marks[2].getWidth();
                        ih = marks[2].getHeight();
                        // A mark or icon is drawn only when it is at most 30 pixels wide and no
                        // taller than a row; each one drawn pushes the text right by its width
                        // plus 2.
                        if (iw <= 30 && ih <= ith) {
                            if (selected) {
                                GUIGraphics.drawImage(g, marks[3], xs, yss, 
                                    Graphics.VCENTER | Graphics.LEFT);
                            } else {
                                GUIGraphics.drawImage(g, marks[2], xs, yss, 
                                    Graphics.VCENTER | Graphics.LEFT);
                            }
                            xs = xs + iw + 2;
                        }
                    }
                } else if (type == GUIChoice.MULTIPLE) {
                    if (marks != null) {
                        iw = marks[0].getWidth();
                        ih = marks[0].getHeight();
                        if (iw <= 30 && ih <= ith) {
                            if (selected) {
                                GUIGraphics.drawImage(g, marks[1], xs, yss, 
                                    Graphics.VCENTER | Graphics.LEFT);
                            } else {
                                GUIGraphics.drawImage(g, marks[0], xs, yss, 
                                    Graphics.VCENTER | Graphics.LEFT);
                            }
                            xs = xs + iw + 2;
                        }
                    }
                }
                if (img != null) {
                    iw = img.getWidth();
                    ih = img.getHeight();
                    if (iw <= 30 && ih <= ith)  {
                        GUIGraphics.drawImage(g, img, xs, yss, 
                            Graphics.VCENTER | Graphics.LEFT);
                        xs = xs + iw + 2;
                    }
                }
                g.setColor(GUIManager.getTheme().itemRGB); 
                // The cursor row's text uses itemPasteRGB; other rows use itemRGB.
                if (i == cursorPosition) {
                    g.setColor(GUIManager.getTheme().itemPasteRGB);
                }
                // Text is cut to the width left after any mark and icon; xs then returns to 3 for
                // the next row.
                GUIGraphics.drawString(g, getShowString(items[i], 
                    super.getTextFont(), width - xs), xs, ys + 2, 0);
                ys += ith;
                xs = 3;
            }
        }     
        // Two nested frames, the inner one a pixel inside the outer.
        if (paintBorder) {
            g.setColor(GUIManager.getTheme().fonFrameRGB);
            g.drawRect(x, y, width - 1, ys4 + ys5 + ys6);
            g.drawRect(x + 1, y + 1, width - 3, ys4 - 2  + ys5 + ys6);
        }
        return ys4;
    }
        
    void keyComponent(int key) {
        // with duplicated navigation, keys 8/2/5 act as down/up/fire
        if (key == GUIManager.DOWN || (GUIManager.isDuplicationOfKeysOfNavigation() 
                        && key == Canvas.KEY_NUM8)) {
            down();
        }
        if (key == GUIManager.UP || (GUIManager.isDuplicationOfKeysOfNavigation() 
                        && key == Canvas.KEY_NUM2)) {
            up();
        }
        if (key == GUIManager.FIRE || (GUIManager.isDuplicationOfKeysOfNavigation() 
                        && key == Canvas.KEY_NUM5)) {
            // EXCLUSIVE fire makes the cursor row the single selected item; POPUP and IMPLICIT
            // fall through to default, which opens a full-screen list of the items.
            switch (type) {
                case EXCLUSIVE: {
                    setSelectedFlag(getSelectedIndex(), true);
                    break;
                }
                case MULTIPLE: {
                    // For MULTIPLE, fire toggles the flag of the row under the cursor if there is one.
                    if (getSelectedIndex() >= 0 && selectedFlags[getSelectedIndex()]) {
                        setSelectedFlag(getSelectedIndex(), false);
                    } else {
                        setSelectedFlag(getSelectedIndex(), true);
                    }
                    break;
                }
                default: {
                    // The group is passed as both arguments; ListChoice keeps the second.
                    ListChoice lc = new ListChoice(this, this, 
		        super.getLabel(), items, icons);
                    GUIManager.show(lc);
                    break;
                }
            }
        }    
    }

    /**
     * Аналог для <code>ChoiceGroup.setSelectedFlags(boolean selectedArray)</code> 
     * @param selectedArray
     */
    public void setSelectedFlags(boolean[] selectedArray) {
        // Only an array matching the item count is taken. EXCLUSIVE and POPUP need exactly one
        // true entry: [true, true, false] counts 2, so all flags are cleared and item 0 is
        // selected, while [false, true, false] is stored as given.
        if (selectedArray != null && selectedArray.length == totalItem) {
            if (type == IMPLICIT) {
                selectedFlags = flagReset(false);
            }
            if (type == EXCLUSIVE || type == POPUP) {
		int j = 0;
                for (int i = 0; i < totalItem; i++) {
                    if (selectedArray[i]) j++;
	        }
                if (j == 0 || j > 1) {
                    selectedFlags = flagReset(false);
		    setSelectedFlag(0,true); 
                } else {
		    selectedFlags = selectedArray;
                }
	    } else {
                // For MULTIPLE and IMPLICIT the caller's array is stored as is; an IMPLICIT choice
                // moves only to an item the array sets.
                selectedFlags = selectedArray;
                for (int i = 0; i < totalItem; i++) {
                    if (selectedArray[i]) setSelectedFlag(i, true);
                } 
            }
	} else {
	    // A null or wrongly sized array gives all-false flags, with item 0 selected for EXCLUSIVE
	    // and POPUP when the list is not empty.
	    selectedFlags = this.flagReset(false);
	    if (type == EXCLUSIVE || type == POPUP) {
                setSelectedFlag(0, true);
            }
	}
    }

    /**
     * Аналог для <code>ChoiceGroup.append(String stringPart, Image imagePart)</code> 
     * @param stringPart
     * @param imagePart
     */
    public void append(java.lang.String stringPart, Image imagePart) {
        // Grows the arrays by one, copying the old entries and adding the new item unselected; the
        // old flags go through setAppend, so setSelectedFlags re-checks them, and the cursor
        // returns to the top. A null string adds nothing, while a null image leaves an empty icon
        // slot.
        int i, sz = totalItem;
        if (stringPart != null) {
            String[] strs = new String[sz + 1];
            Image[] imgs = new Image[sz + 1];
            boolean[] flags = new boolean[sz + 1];
		
            for (i = 0; i < sz; i++) {
                strs[i] = items[i];
                imgs[i] = icons[i];
                flags[i] = selectedFlags[i];
            }    
            strs[sz] = stringPart;
            imgs[sz] = imagePart;
            flags[sz] = false;
            setAppend(strs,imgs,flags);
        }    
    }

    /**
     * Аналог для <code>ChoiceGroup.set(int elementNum, String stringPart, Image imagePart)</code> 
     * @param elementNum
     * @param stringPart
     * @param imagePart
     */
    public void set(int elementNum, java.lang.String stringPart,Image imagePart) {
        // Replaces the string and icon in place; flags stay, the cursor returns to the top, and
        // out-of-range indexes are ignored.
        if (elementNum >= 0 && elementNum < totalItem) {
            items[elementNum] = stringPart;
            icons[elementNum] = imagePart;
            reset();
        }
    }
    
    /**
     * Аналог для <code>ChoiceGroup.getSelectedFlags()</code> 
     */
    public boolean[] getSelectedFlags() {
        // Returns the internal array, not a copy, or null for an empty list.
        return selectedFlags;
    }
   
    /**
     * Аналог для <code>ChoiceGroup.getImage()</code> 
     * @param elementNum
     */
    public Image getImage(int elementNum) {
        if (elementNum >= 0 && elementNum < totalItem) {
            return icons[elementNum];
        } else {
            return null;
        }
    }
    
    /**
     * Аналог для <code>GUIChoiceGroup.getImages()</code> 
     */
    public Image[] getImages() {
        return icons;
    }

    /**
     * Аналог для <code>ChoiceGroup.getSelectedIndex()</code> 
     */    
    public int getSelectedIndex() {
        // Reports the cursor row, not selectedItem, or -1 when the list is empty.
        int index;
	if (size() > 0) {
            index = cursorPosition;
        } else {
            index = -1;
        }
        return index;
    }

    /**
     * Аналог для <code>ChoiceGroup.getString(int elementNum)</code> 
     * @param elementNum
     */    
    public String getString(int elementNum) {
        if (elementNum >= 0 && elementNum < totalItem) 
        {
            return items[elementNum];
        } else {
            return null;
        }
    }

    /**
     * Аналог для <code>GUIChoiceGroup.getItems()</code> 
     */    
    public String[] getItems() {
        return items;
    }
 
    /**
     * Аналог для <code>ChoiceGroup.size()</code> 
     */    
    public int size() {
        return totalItem;
    } 

    /**
     * Аналог для <code>ChoiceGroup.delete(int elementNum)</code> 
     * @param elementNum
     */    
    public void delete(int elementNum) {
        // Copies every entry except elementNum into arrays one shorter, then rebuilds through
        // setAppend, which keeps the remaining flags and moves the cursor to the top.
        int i, j, sz = size();  
    
	if (elementNum >= 0 && elementNum < sz) {
	    String[] strs = new String[sz - 1]; 
	    Image[] imgs = new Image[sz - 1];
	    boolean[] flags = new boolean[sz - 1];
		
	    j = 0;
            for (i = 0; i < sz; i++) {
		if (i == elementNum) continue;
	        strs[j] = items[i];
                imgs[j] = icons[i];
	        flags[j] = selectedFlags[i];
	        j++;
	    }            	                 
	    // The shown choice follows its item; when it is the one deleted, the first item is shown.
	    if (selectedItem > elementNum) selectedItem--;
	    else if (selectedItem == elementNum) selectedItem = 0;
	    // Deleting item 1 while selectedItem is 3 leaves it at 2, still pointing at the same
	    // string.
	    setAppend(strs,imgs,flags);
     	}    	
    }
    
    /**
     * Аналог для <code>ChoiceGroup.deleteAll()</code> 
     */ 
    public void deleteAll() {
        // Empties the list: totalItem becomes 0, items and flags become null, and the selection
        // and cursor return to the start.
        setAppend(null, null, null);
    }

    /**
     * Аналог для <code>ChoiceGroup.getType()</code> 
     */ 
    public int getType() {
        return type;
    }

    /**
     * Аналог для <code>ChoiceGroup.isSelected(int elementNum)</code> 
     * @param elementNum
     */ 
    public boolean isSelected(int elementNum) {
        if (elementNum >= 0 && elementNum < size()) {
            return selectedFlags[elementNum];
        } else {
	    return false;
        }
    }

    /**
     * Fixed type name of this component.
     */
    public String getTypeComponent(){
	return "GUIChoiceGroup";
    }

    /**
     * A full-screen IMPLICIT list used to pick an item for a POPUP or IMPLICIT group; it is its
     * own command listener and writes the choice back.
     */
    static final class ListChoice extends GUIList implements GUICommandListener {
        GUIChoiceGroup ch;

        /**
         * Marks the list's selected row in the group, which also moves the group's shown item,
         * then returns to the previous screen.
         */
        public final void commandAction(GUICommand guic, DeviceScreen guid) {
            ch.setSelectedFlag(super.getSelectedIndex(), true);
            GUIManager.show(GUIManager.getPrevScreen());
        }
        ListChoice(GUIChoiceGroup ch, GUIChoiceGroup ch1, 
            String title, String[] stringParts, Image[] imageParts) {
            super(title, GUIChoice.IMPLICIT, stringParts, imageParts);
            this.ch = ch1;
            super.setGUICommandListener(this);
        }
    }
}
