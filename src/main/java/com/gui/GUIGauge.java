package com.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The <code>GUIGauge</code> class is a component to show happenings or to set interactive value from user.
 * The user sets how Gauge looks: to show happenings or to get interactive value from user.
 *
 * @see Component
 * @see GUIForm#append(Component component)
 */

public final class GUIGauge extends Component
{
    private int value;
    private int maxValue;
    private int widthPole  = 0;
    private int heightPole = 0;
    private Readline titleString = new Readline("");
    private boolean interactive = true;
    private boolean percent = true;


    /**
     * Creates a new UI <code>Gauge</code>. Three parameters must be set:
     * a short textual template (<code>label</code>), an indicator
     * on whether the Gauge is interactive or not,
     * the maximum value of  gauge and initial value of gauge.
     *
     * @param label textual template
     * @param interactive true if the Gauge is interactive, false otherwise
     * @param maxValue maximum value Gauge can obtain
     * @param value initial value of a gauge; ignored if it is less than zero
     * or greater than maxValue.
     */
    public GUIGauge(String label, boolean interactive, int maxValue, int value) {
        super(label);
        this.interactive = interactive;
        this.maxValue = maxValue;
        setValue(value);

        titleString.setTextFont( super.getLabelFont() );
    }


    /**
     * Gets a type of <code>GUIGauge</code> component.
     * @return Returns a type of <code>GUIGauge</code> component.
     */
    String getTypeComponent() {return "GUIGauge";}


    /**
     * Paints gauge and its label if doesn't set an empty string as gauge's label.
     * @param  g - <code>Graphics</code> context of the current <code>DeviceScreen</code>.
     * @param  x - x coordinate of the top left corner of view frame.
     * @param  y - y coordinate of the top left corner of view frame.
     * @param  width  - width of view frame.
     * @param  height - height of view frame.
     * @param  b - focus on component.
     * @return Returns height of this <code>GUIGauge</code>.
     */
    int paintComponent(Graphics g, int  x, int y, int width, int  height, boolean b) {
        // A width that is unset, zero or wider than the frame falls back to the frame width minus
        // 7.
        if(widthPole > width || widthPole <= 0) widthPole = width-7;
        if(heightPole <= 0) heightPole  =  super.getLabelFont().getHeight();

        // Filled length is proportional. Example: width 100, maxValue 40, value 10 gives 25
        // pixels. A maxValue of 0 makes the ratio infinite.
        double ss  = widthPole/(double)maxValue;
        double ss1 = Math.floor( value*ss );
        int xss    = (int) ss1;
        int xs     = widthPole;
        int ys2    = heightPole;
        int ys     = 0;
        int ys3    = 2;
        int ys5    = 5;
        int ys6    = 0;

        titleString.setString( super.getLabel() );
        titleString.setLabelAlignment( super.getLabelAlignment() );
        titleString.setColor( GUIManager.getTheme().labelRGB );

        int ys1  = titleString.paintComponent(g, x+1, y+2, width, height, b);
        // With an empty label the bar gets 2 extra pixels in the focus frame and 4 in the returned
        // height.
        if(ys1 == 0) ys6 = 2;

        ys  += (ys1+ys2);
        int ys7  = y+ys1+ys3;
        if(ys1 == 0) ys += 4;

        // The end values are pinned so floor rounding cannot leave a gap at full or show a sliver
        // at zero.
        if(value == maxValue) xss = xs;
        if(value == 0) xss = 0;

        g.setColor(GUIManager.getTheme().gaugeFieldRGB);
        GUIGraphics.fillRect(g, x+3, ys7, xs, ys2);

        GUIManager.getTheme().gradientFill(
                                        g,
                                        x+3, ys7,
                                        xss, ys2,
                                        true,
                                        GUIManager.getTheme().gaugeProcessRGB1,
                                        GUIManager.getTheme().gaugeProcessRGB2);

        if(!interactive && percent ) {
            g.setFont( super.getLabelFont() );

            // Integer percent, rounded down: value 1 of 3 shows 33%. A maxValue of 0 shows 0%.
            int  pr = getMaxValue() == 0 ? 0 : value*100/getMaxValue();
            g.setColor(GUIManager.getTheme().gaugeTextRGB);
            GUIGraphics.drawString(g, ""+pr+"%",
                                  x+3+xs/2,
                                  ys7+(ys2-super.getLabelFont().getHeight())/2+1,
                                  Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(GUIManager.getTheme().gaugeFieldFrameRGB);
        g.drawRect(x+3, ys7, xs, ys2);

        // The focus frame is drawn only for interactive gauges.
        if(b && interactive) {
            int ys8 = ys + ys5 + ys6;

            g.setColor(GUIManager.getTheme().fonFrameRGB);
            g.drawRect(x, y, width-1, ys8);
            g.drawRect(x+1, y+1, width-3, ys8-2);
        }

        // The returned height covers the label and bar, not the focus frame margin.
        return ys;
    }

    /**
     * It notifies that key is pressed.
     */
    void keyComponent(int key) {
        // Left and right change the value by 1, bounded to 0..maxValue; non-interactive gauges
        // ignore keys.
        if(interactive) {
          if( (key == GUIManager.LEFT ||
              ( GUIManager.isDuplicationOfKeysOfNavigation() &&
                key == Canvas.KEY_NUM4   )     ) && value > 0) value--;
          if( (key == GUIManager.RIGHT ||
              ( GUIManager.isDuplicationOfKeysOfNavigation() &&
                key == Canvas.KEY_NUM6   )     ) && value < maxValue) value++;
        }
    }


    /**
     * Sets default prefered size of <code>Gauge</code>.
     * @param width - the prefered width.
     * @param  height - the prefered height.
     */
    public void setPreferredSize(int width, int height) {
        widthPole  = width;
        heightPole = height;
    }


    /**
     * Sets default prefered size of <code>Gauge</code>: width = 0, height = 0.
     */
    public void setDefaultPreferredSize() {
        widthPole  = 0;
        heightPole = 0;
    }


    /**
     * Sets whether a non-interactive <code>GUIGauge</code> prints its value as percent.
     * @param b true - prints value on component as percent (%), false - prints no value.
     *
     * @see GUIGauge
     */
    public void showPercent(boolean b) {
        percent = b;
    }


    /**
     * Sets the current value for this <code>Gauge</code>.
     * @param value the value to be set for this gauge instance; ignored if it is
     * less than zero or greater than <code>maxValue</code>.
     */
    public void setValue(int value) {
        // Out-of-range values are dropped silently, so a gauge built with a bad initial value
        // starts at 0.
        if(value >= 0 && value <= maxValue) this.value = value;
    }


    /**
     * Sets the maximum value for this <code>Gauge</code>.
     * @param maxValue - the maxValue.
     */
    public void setMaxValue(int maxValue) {
        // A current value above the new maximum is lowered to it.
        this.maxValue = maxValue;
        if(value > maxValue) value = maxValue;
    }

    public void setLayout(int layout) { }

    /**
     * Gets the current value for this <code>Gauge</code>.
     *
     * @return Returns the current value.
     */
    public int getValue() {
        return value;
    }


    /**
     * Gets the maximum value for this <code>Gauge</code>"
     *
     * @return Returns the maximum value of this <code>Gauge</code>.
     */
    public int getMaxValue() {
        return maxValue;
    }

}
