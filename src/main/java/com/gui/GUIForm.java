package com.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The <code>GUIForm</code> class is a container for Item objects including:
 * text fields - choice - image... A form may consist of : but not limited
 * to the Item objects as Title - StringItem - ImageItem - TextField... Some
 * components can get focus and others can not get focus.
 *
 * @see Component
 */
public class GUIForm extends DeviceScreen
{
    /**
     * Components and markComponent are parallel arrays; markComponent must be rebuilt whenever
     * components_c changes length, or indexing by position can go out of range.
     */
    private Object[] components_c = null;
    private int       clipX;
    private int       clipY;
    private boolean[] markComponent;
    private int runnerWidth = 5;
    private int runnerMinHeight = 15;
    private int runnerY;
    private int runnerHeight;
    private int runnerStep = 5;
    private int totalHeight = 0;
    /**
     * Vertical scroll offset; zero or negative, and every component is painted shifted up by -YS.
     */
    private int YS  = 0;
    private int step = 15;
    private int cursorY = 0;
    private int cursorHeight = 0;
    private int position;
    private boolean start = true;

    /**
     * Constructor for <code>GUIForm</code> class. It initializes title.
     *
     * @param t - <code>String</code> title text.
     */
    public GUIForm(String t)
    {
        super.setTitle(t);
        clipX       = 0;
        clipY       = 0;
        runnerY     = 0;
        runnerHeight= 0;
    }

    protected void showNotifyScreen()
    {
        // Forces the next paint to measure the whole form again before drawing.
        start = true;
    }

    protected void hideNotifyScreen() { }

    /**
     * Called after any content change so the next paint measures the total height again and
     * scrolling starts at the top.
     */
    void reset()
    {
        YS = 0;
        cursorHeight = 0;
        cursorY = 0;
        totalHeight = 0;
        runnerHeight= 0;
        runnerY     = 0;
        start = true;
    }

    final void paintScreen(Graphics g, int width, int height)
    {
        int      sz;

        if(components_c != null)
            sz = components_c.length;
        else
            sz = 0;

        // The first pass paints every component only to sum its height plus a 5-pixel gap into
        // totalHeight; the real frame is drawn by the repaint it requests.
        if(start)
        {
            Component c;
            int i, cys;

            for(i = 0; i < sz; ++i) {
                c = (Component) components_c[i];
                cys = clipY+YS;
                clipY += c.paintComponent(g, this.clipX, cys,
                                        width-runnerWidth, height, false)
                                        +5; //We should first calculate the overall height of the Form.
            }

            totalHeight = clipY;
            clipY = 0;
            start = false;
            repaint();
        }


        // Only the component flagged in markComponent is painted focused, and its vertical span is
        // kept in cursorY and cursorHeight for the key handlers.
        if(sz > 0)
        {
            int i;
            Readline rd;
            Component c;
            boolean b;
            int j, cys;

            for(i = 0; i < sz; ++i) {
                c = (Component) components_c[i];

                if(c.getTypeComponent().equals("Readline")) {
                    rd = (Readline) c;
                    rd.setColor(GUIManager.getTheme().textRGB);
                }

                cys = clipY+YS;
                b = markComponent[i];
                j = c.paintComponent(g, this.clipX, cys,
                                        width-runnerWidth, height, b) +5;

                if(b)
                {
                    cursorY = cys + 1;
                    cursorHeight = j - 2;
                }

                clipY += j;

               // Painting stops once a component starts below the visible clip height, so
               // components further down cost nothing.
               if( cys > super.clipHeight  ) break;
            }
        }

        // clipY is reused as a running offset and must be zeroed so the next paint starts at the
        // top.
        clipY = 0;
        setRunner(g, width+1, height);
    }

    boolean down = true;
    boolean up = true;
    /**
     * Does nothing on an empty form (components_c is then null), such as a form that only shows a map.
     */
    final void keyPress(int key)
    {
        if (components_c == null) return;
        Component c = (Component) components_c[position];
        GUIChoiceGroup gcg = null;
        boolean cg = false;

        c.keyComponent(key);

        // A focused choice group that is not of type 4 keeps the arrow keys: the form moves focus
        // past it only when its selection is already at the first or last entry.
        if(c.getTypeComponent().equals("GUIChoiceGroup") && markComponent[position])
        {
            gcg = (GUIChoiceGroup) c;
            if(gcg.getType() != GUIChoice.POPUP)
                cg = true;
        }
        else cg = false;

        if( key == GUIManager.DOWN ||
          ( GUIManager.isDuplicationOfKeysOfNavigation() &&
            key == Canvas.KEY_NUM8    )) {

            if(cg)
            {
                int ch = super.clipHeight;

                if(cursorHeight+cursorY <= ch)
                {
                    if(gcg.getSelectedIndex() == (gcg.size()-1))
                    {
                        up = true;
                        // down toggles on each press at the last entry, so leaving the group takes
                        // two presses.
                        down = !down;
                        if(down) setMark(true);
                    }
                }
                else if(cursorHeight > ch)
                {
                    // Scrolls by step pixels only while the hidden part below still reaches past
                    // the screen.
                    if( -YS  <= totalHeight - ch )
                    {
                        YS -= step;
                        runnerY += runnerStep;
                    }
                }
                else if( -YS  <= totalHeight - ch )
                {
                    YS -= step;
                    runnerY += runnerStep;
                }
            }
            else down();
        }

        if( key == GUIManager.UP ||
            ( GUIManager.isDuplicationOfKeysOfNavigation() &&
              key == Canvas.KEY_NUM2  )) {

            if(cg)
            {
                if(cursorY < 0)
                {
                    if( YS < 0 )
                    {
                        YS += step;
                        runnerY -= runnerStep;
                    }
                }
                else
                {
                    if(gcg.getSelectedIndex() == 0)
                    {
                        down = true;
                        up = !up;
                        if(up) setMark(false);
                    }
                }
            }
            else up();
        }

        repaint();
    }

    /**
     * Held keys act as repeated presses.
     */
    final void keyRepeat(int key) {
        keyPress(key);
    }

    /**
     * Moves focus to the next component if the focused one fits on screen; otherwise scrolls a
     * tall component step pixels at a time until its end is visible.
     */
    private void down() {
        int ch = super.clipHeight;

        if(cursorHeight+cursorY <= ch)
            setMark(true);
        else if(cursorHeight > ch)
        {
            if( -YS  <= totalHeight - ch )
            {
                YS -= step;
                runnerY += runnerStep;
            }
        }
        else if( -YS  <= totalHeight - ch )
        {
            YS -= step;
            runnerY += runnerStep;
        }
    }

    /**
     * A focused component whose top is above the screen is scrolled back into view before focus
     * moves up.
     */
    private void up() {
        if(cursorY < 0)
        {
            if( YS < 0 )
            {
                YS += step;
                runnerY -= runnerStep;
            }
        }
        else
            setMark(false);
    }

    /**
     * Draws the scrollbar only when content is taller than the screen. Example: totalHeight 300,
     * height 200, step 15 gives countMini 6 and a 170-pixel runner moving 5 pixels per scroll
     * step.
     */
    private void setRunner(Graphics g, int width, int height)
    {
        if(totalHeight > height)
        {
            runnerStep = 5;
            int countMini = (totalHeight-height)/step;
            runnerHeight = height - runnerStep * countMini;

            // A runner under the minimum is fixed at 15 pixels and its step is narrowed so its
            // travel still fits within the height; each paint starts again from the 5-pixel step.
            if(runnerHeight < runnerMinHeight)
            {
                runnerHeight = runnerMinHeight;
                runnerStep = (height-runnerHeight)/countMini;
            }

            GUIManager.getTheme().gradientFill(
                                            g,
                                            width-runnerWidth, 0,
                                            runnerWidth, height,
                                            false,
                                            GUIManager.getTheme().scrollFieldFonRGB1,
                                            GUIManager.getTheme().scrollFieldFonRGB2);

            if(runnerY < 0) runnerY = 0;

            if(runnerY + runnerHeight > height)
                runnerY = height-runnerHeight-1;

            GUIManager.getTheme().gradientFill(
                                            g,
                                            width-runnerWidth, runnerY,
                                            runnerWidth, runnerHeight - 1,
                                            false,
                                            GUIManager.getTheme().scrollRGB1,
                                            GUIManager.getTheme().scrollRGB2);

            g.setColor(GUIManager.getTheme().scrollFrameRGB);
            g.drawRect(width-runnerWidth, runnerY,
                        runnerWidth, runnerHeight - 1);

        }
    }

    /**
     * Appends an <code>component</code> to the end of the Form.<br>
     *
     * @param  c -  UI component<br>
     */
    public final void append(Component c)
    {
        // A component already on the form is not added a second time.
        if(!super.exist(components_c,c)) {
        	components_c = super.addElement(components_c,c);
            // Adding a component resets focus to the first component.
            markComponent = resetMark();
            reset();
        }
    }


    /**
     * Appends an <code>string</code> to the end of the Form.
     * If the last component is <code>Readline</code> and its label alignment is 4,
     * <code>string</code> is appended to the component.
     *
     * @param s - <code>String</code> object to append.
     */
    public final void append(String s) {
        Readline rd = new Readline(s);

        if(components_c != null) {
            Component c = (Component) components_c[components_c.length - 1];

            // Consecutive text with alignment 4 merges into a single Readline rather than adding a
            // new one.
            if(c.getTypeComponent().equals("Readline") &&
               c.getLabelAlignment() == Graphics.LEFT) {

                String str = c.getString() + s;

                set(components_c.length - 1,new Readline(str));
                return;
            }
        }

		append(rd);
    }


    /**
     * Appends an <code>string</code> to the end of the Form.
     * If the last component is <code>Readline</code> and its alignment is equal to <code>horizontalAlignment</code>,
     * <code>string</code> is appended to the <code>Readline</code> component.
     *
     * @param  s -  <code>String</code> object to append.
     * @param horizontalAlignment - alignment of <code>String</code> object to append. If last component is  <code>Readline</code>
     * and its alignment is equal to <code>horizontalAlignment</code>, <code>string</code> is appended to the component.
     */
    public final void append(String s, int horizontalAlignment) {
        Readline rd = new Readline(s,horizontalAlignment);

        if(components_c != null) {
            Component c = (Component) components_c[components_c.length - 1];

            if(c.getTypeComponent().equals("Readline") &&
               c.getLabelAlignment() == horizontalAlignment) {

                String str = c.getString() + s;

                set(components_c.length - 1,new Readline(str, horizontalAlignment));
                return;
            }
        }

		append(rd);
    }


    /**
     * Appends an <code>Image</code>. A null image is ignored.
     *
     * @param imageItem - <code>Image</code> to append.
     */
    public final void append(Image imageItem)
    {
       if(imageItem != null)
       {
       	   ImageComponent ic = new ImageComponent(imageItem);
           append( ic );
       }
    }


    /**
     * Appends an <code>Image</code> with alignment <code>horizontalAlignment</code> to the end of the Form.
     * A null image is ignored.
     *
     * @param imageItem - <code>Image</code> to append.
     * @param horizontalAlignment - alignment of <code>Image</code>.
     */
    public final void append(Image imageItem, int horizontalAlignment)
    {
       if(imageItem != null)
       {
       	   ImageComponent ic = new ImageComponent(imageItem, horizontalAlignment);
           append( ic );
       }
    }


/**
 * Set <code>component</code> at <code>itemNum</code> index of the Form.
 * <code>itemNum</code> is range from 0 to size-1.
 *
 * @param itemNum - index of the items.
 * @param c - UI component at <code>itemNum</code> index.
 */
	public final void set(int itemNum, Component c) {
        if(components_c != null) {
            int sz = components_c.length;

            if(itemNum >= 0 && itemNum < sz) {
        	    components_c[itemNum] = c;
                reset();
            }
        }
    }

    /**
     *
     * Delete <code>component</code> from the Form.
     * @param c - UI component to delete.
     *
     */
    public final void delete(Component c)
    {
        // Focus returns to the first component; if the form becomes empty, resetMark returns null.
        components_c = super.removeElement(components_c,c);
        markComponent = resetMark();
        reset();
    }

    /**
     *
     * Delete items from the Form.
     * @param index - items which is range from 0 to size of items-1.
     */
    public final void delete(int index) {
        components_c = super.removeElement(components_c,index);
        markComponent = resetMark();
        reset();
    }

    /**
     *
     * Delete all of items from the Form. The size of items is 0 after return.
     *
     */
    public final void deleteAll() {
        // markComponent is left as it was; key presses on an empty form do nothing.
        components_c = null;
        reset();
    }

    /**
     * Gets the number of item in the Form.
     *
     * @return the number of items in the item Form.
     */
    public final int size()
    {
        if(components_c != null) return components_c.length;
        return 0;
    }

    /**
     * Replaces the component at index <code>componentNum - 1</code>
     * with <code>component</code>.
     *
     * @param componentNum - one-based index of the item to replace.
     * @param component - the new item.
     */
    public final void insert(int componentNum, Component component) {
        set(componentNum - 1 ,component);
    }

    /**
     * Marks only the first component as focused; fails with an index error if components_c is an
     * empty array.
     */
    private boolean[] resetMark() {

        if(components_c != null) {
            boolean[] b = new boolean[components_c.length];
            for(int i = 0; i < b.length; ++i) b[i] = false;
            b[0] = true;
            position = 0;
            return b;
        }

        return null;
    }

    /**
     * true moves focus one component down, false one up; at either end nothing changes.
     */
    private void setMark(boolean flag) {
        int s = this.markComponent.length;
        boolean[] b = this.markComponent;

        for(int i = 0; i < s; ++i) {
            if(b[i]) {
                if(flag && i < s-1) {
                    b[i] = false;
                    b[i+1] = true;
                    position = i+1;
                    break;
                }
                else
                if(!flag && i > 0) {
                    b[i] = false;
                    b[i-1] = true;
                    position = i-1;
                    break;
                }
            }
        }

        this.markComponent = b;
    }

}
