/*
 * Shows a modal message box on a game canvas. The constructor or setString measures the wrapped
 * text and sizes a box centred on the screen. showNotifyScreen starts a thread that animates the
 * box opening and, for timed alerts, returns to the saved previous screen after the timeout. Once
 * open is false, paint draws the backdrop image given to init, then paintScreen draws the title,
 * the gradient text area with a scroll bar and, only for FOREVER alerts, the soft-key buttons. Key
 * presses scroll the text by moving YS and runnerY together, or hand soft-key commands to guicl.
 */
package com.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Реализация экрана для устройств с фреймвоком DeviceFramework. 
 * <br>Класс  - реализация ".lcdui.Alert"
 *
 */
public class GUIAlert extends DeviceScreen implements Runnable {
    /**
     * Canvas size, read once in the constructor; the box layout and the opening animation are both
     * computed from these values.
     */
    private int screenWidth, screenHeight;
    /**
     * Top-left corner of the box, centred on the screen and recomputed whenever the text, and so
     * poleHeight, changes.
     */
    private int X, Y;
    /**
     * Box size: the width is the screen width less 20 pixels, and the height comes from
     * getHeightField.
     */
    private int poleWidth, poleHeight;
    private int runnerWidth = 5;
    private int runnerMinHeight = 10;
    /**
     * Scroll runner offset inside the text area and its length, both in pixels; setScroll clamps
     * runnerY to the track before drawing.
     */
    private int runnerY, runnerHeight;
    /**
     * Pixels the runner moves per scroll step; setScroll lowers it when the runner would fall
     * below runnerMinHeight, and the lowered value is kept for later paints.
     */
    private int runnerStep = 5;
    /**
     * Vertical text offset, zero or negative: each DOWN subtracts step pixels, so the text moves
     * up inside the clip.
     */
    private int YS = 0;
    private int step = 15;
    /**
     * Full text height from the last paint; setScroll and the DOWN key compare it with the visible
     * area.
     */
    private int totalHeight = 0;
    /**
     * Height of the text area: the box height less one title row (bordHeight) and the button row
     * (bordHeight * 3 / 2).
     */
    private int clipH = 0;
    /**
     * Shared static OK command on the left soft key; every alert adds this same instance.
     */
    public static GUICommand DISMISS_COMMAND = new GUICommand(
            "OK", GUICommand.LEFT_SOFT);
    private String TEXT;
    private Image image;
    private Readline mess;
    /**
     * Graphics of the canvas buffer, used by the opening animation in run, which shows each frame
     * with flushGraphics.
     */
    private Graphics g = getGraphics();
    /**
     * True until the opening animation finishes; while it is set, paint draws only the backdrop
     * and keyPressed ignores keys.
     */
    private boolean open = true;

    /**
     * Screen shown again when a timed alert expires; set by init.
     */
    private DeviceScreen prev;
    /** Аналог константы <code>Alert.FOREVER</code> */
    public final static int FOREVER = 0;
    /**
     * Display time in milliseconds; FOREVER (0) keeps the alert until a command closes it.
     */
    private int timeout;

    /**
     * 
     * <br>Аналог конструктора для <code>Alert</code>
     * @param ti String - заголовок окна
     * @param al String - основное сообщение окна
     * @param time - время появления окна (в милсек), или <code>FOREVER</code> - без таймаута
     */
    public GUIAlert(String ti, String al, int time) {
        timeout = time;
        setTitle(ti);
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The box keeps a 10-pixel margin on each side, e.g. 220 pixels wide on a 240-pixel
        // screen.
        poleWidth = screenWidth - 20;
        if (al != null) {
            TEXT = al;
        } else {
            TEXT = "";
        }
        // mess must exist before getHeightField, which measures it at the box width.
        mess = new Readline(TEXT);
        poleHeight = getHeightField();
        X = (screenWidth - poleWidth) / 2;
        Y = (screenHeight - poleHeight) / 2;
        // Equals ys2 - ys1 in paintScreen, the space between the title row and the buttons.
        clipH = poleHeight - bordHeight * 5 / 2;
        addCommand(DISMISS_COMMAND);
    }

    /**
     * Поток
     */
    public void run() {
        // Only the first pass after showNotifyScreen animates, because showNotifyScreen sets open
        // back to true.
        if (open) {
            // The animation grows from the screen centre: first a 10-pixel high strip widening in
            // 3-pixel steps, then the full-width box growing upward in 3-pixel steps, with each
            // frame flushed at once.
            int x = screenWidth / 2;
            int y = screenHeight / 2 - 5;
            int h = 10;
            int w = 0;

            for (int i = 5; i < poleWidth / 2; i += 3) {
                g.setColor(GUIManager.getTheme().alertBordRGB);
                g.fillRoundRect(x - i, y, w += 3, h, 20, 20);
                g.setColor(GUIManager.getTheme().alertFrameRGB);
                g.drawRoundRect(x - i, y, w += 3, h, 20, 20);
                flushGraphics();
            }
            for (int j = 0; j < poleHeight / 2; j += 3) {
                g.setColor(GUIManager.getTheme().alertBordRGB);
                g.fillRoundRect(X, y - j, poleWidth, h += 3, 20, 20);
                g.setColor(GUIManager.getTheme().alertFrameRGB);
                g.drawRoundRect(X, y - j, poleWidth, h += 3, 20, 20);
                flushGraphics();
            }
            // Clearing open lets paint draw the finished box and lets keyPressed react.
            open = false;
            repaint();
        }
        // A timed alert blocks this thread for the timeout and then shows prev; an interrupted
        // sleep falls through and shows prev early.
        if (timeout != FOREVER) {
            try {
                Thread.sleep(timeout);
            } catch (Exception e) {
            }
            GUIManager.show(prev);
        }
    }

    /**
     * Returns the box height: the text height, measured by laying mess out at the box width and
     * full screen height, plus bordHeight * 5 / 2 for the title and button rows, capped at
     * screenHeight - 40. With screenHeight 320 and bordHeight 16, 100 pixels of text give 140,
     * while 260 pixels reach the cap of 280, and the excess then scrolls.
     */
    int getHeightField() {
        Graphics g = getGraphics();
        int h = mess.paintComponent(g, 0, 0, poleWidth, screenHeight, false);
        int maxH = screenHeight - 40
                - bordHeight * 5 / 2;
        if (h >= maxH) {
            return screenHeight - 40;
        } else {

            return bordHeight * 5 / 2
                    + h;
        }
    }
    /**
     * Runs when the alert is shown: it re-arms the animation, returns the text and runner to the
     * top, and starts run on a low-priority thread.
     */
    void showNotifyScreen() {
        open = true;
        reset();
        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Must be called before the alert is shown: img is painted as the backdrop behind the box, and
     * prev is where a timed alert returns.
     */
    void init(Image img, DeviceScreen prev) {
        this.image = img;
        this.prev = prev;
    }

    /**
     * <br>Аналог для <code>Alert.setString(String string)</code>
     * @param s String
     */
    public void setString(String s) {
        if (s != null) {
            TEXT = s;
        } else {
            TEXT = "";
        }
        // The layout is redone from the new text, so box height, position and clip area follow it;
        // the scroll offset is left as it was.
        mess = new Readline(TEXT);
        poleHeight = getHeightField();
        X = (screenWidth - poleWidth) / 2;
        Y = (screenHeight - poleHeight) / 2;
        clipH = poleHeight - bordHeight * 5 / 2;
    }

    /**
     * <br>Аналог для <code>Alert.setString(String string)</code>
     * @param s String
     */
    public void setString(String s, int alignment) {
        if (s != null) {
            TEXT = s;
        } else {
            TEXT = "";
        }
        // Same layout steps as setString(String), with mess built using the given alignment.
        mess = new Readline(TEXT, alignment);
        poleHeight = getHeightField();
        X = (screenWidth - poleWidth) / 2;
        Y = (screenHeight - poleHeight) / 2;
        clipH = poleHeight - bordHeight * 5 / 2;
    }

    /**
     * <br>Аналог для <code>Alert.getString()</code>
     * @return String
     */
    public String getString() {
        return TEXT;
    }

    /**
     * <br>Аналог для <code>Alert.setTimeout(int time)</code>
     * @param time
     */
    public void setTimeout(int time) {
        timeout = time;
    }

    /**
     * <br>Аналог для <code>Alert.getTimeout()</code>
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Scroll state returns to the top of the text; runnerStep keeps any value that setScroll
     * lowered.
     */
    void reset() {
        YS = 0;
        runnerY = 0;
    }

    /**
     * Clips to the box, draws the rounded frame, the gradient text area between ys1 and ys2, the
     * centred title and the buttons, then the scrolled text clipped to the text area with the
     * scroll bar on its right edge. At the end the clip goes back to the whole screen, so later
     * drawing is not cut.
     */
    void paintScreen(Graphics g, int width, int height) {
        g.setClip(X, Y, poleWidth + 1, poleHeight + 1);
        g.setFont(bordFont);
        g.setColor(GUIManager.getTheme().alertBordRGB);
        g.fillRoundRect(X, Y, poleWidth, poleHeight, 20, 20);
        g.setColor(GUIManager.getTheme().alertFrameRGB);
        g.drawRoundRect(X, Y, poleWidth, poleHeight, 20, 20);

        int ys1 = Y
                + bordHeight;
        int ys2 = Y + poleHeight
                - bordHeight * 3 / 2;
        int xs1 = X;
        int xs2 = X + poleWidth;
        GUIManager.getTheme().gradientFill(g, xs1 + 1, ys1,
                poleWidth - 1, clipH, true, GUIManager.getTheme().alertFonRGB1,
                GUIManager.getTheme().alertFonRGB2);
        g.setColor(GUIManager.getTheme().alertLabelRGB);
        GUIGraphics.drawString(g, title, screenWidth / 2, Y + 1,
                Graphics.HCENTER | Graphics.TOP);
        // With both soft commands, the left one goes in the left half and the right one in the
        // right half; a single command is centred. Only the first command of each side is shown.
        if (timeout == FOREVER) {
            if (commandLeft != null && commandRight != null) {
                GUICommand uic = (GUICommand) commandLeft[0];
                button(g, uic.getLabel(), xs1, ys2 + 3, 0);
                uic = (GUICommand) commandRight[0];
                button(g, uic.getLabel(), xs1, ys2 + 3, 1);
            } else if (commandLeft != null) {
                GUICommand uic = (GUICommand) commandLeft[0];
                button(g, uic.getLabel(), xs1, ys2 + 3, 2);
            } else if (commandRight != null) {
                GUICommand uic = (GUICommand) commandRight[0];
                button(g, uic.getLabel(), xs1, ys2 + 3, 2);
            }
        }
        g.setClip(X, ys1, poleWidth, clipH);
        mess.setTextFont(textFont);
        mess.setColor(GUIManager.getTheme().alertTextRGB);
        // The text starts YS pixels above the area top and leaves runnerWidth for the bar; the
        // returned height drives setScroll and the DOWN limit.
        totalHeight = mess.paintComponent(g, X + 2, ys1 + YS,
                poleWidth - runnerWidth, clipH, false);
        setScroll(g, xs2 - runnerWidth, ys1, clipH);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * While the opening animation runs, only the backdrop image is painted.
     */
    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, 0);
        if (!open) {
            paintScreen(g, 0, 0);
        }
    }

    /**
     * Draws a scroll bar only when the text overflows. The runner length is the track height less
     * runnerStep for each step-sized scroll needed: height 100 and totalHeight 220 give 120 / 15 =
     * 8 steps and a 60-pixel runner. With totalHeight 400, 20 steps would leave 0, so the runner
     * is held at 10 pixels and runnerStep becomes 90 / 20 = 4.
     */
    private void setScroll(Graphics g, int x, int y, int height) {
        if (totalHeight > height) {
            int countMini = (totalHeight - height) / step;

            runnerHeight = height - runnerStep * countMini;
            if (runnerHeight < runnerMinHeight) {
                runnerHeight = runnerMinHeight;
                runnerStep = (height - runnerHeight)
                        / countMini;
            }
            GUIManager.getTheme().gradientFill(g, x, y + 1,
                    runnerWidth, height -2, false,
                    GUIManager.getTheme().alertScrollFieldFonRGB1,
                    GUIManager.getTheme().alertScrollFieldFonRGB2);
            // Key presses move runnerY by runnerStep, which setScroll may have changed since, so
            // the runner is kept on its track here.
            if (runnerY < 0) {
                runnerY = 0;
            }
            if (runnerY + runnerHeight > height) {
                runnerY = height - runnerHeight - 1;
            }
            GUIManager.getTheme().gradientFill(g, x + 1,
                    y + runnerY + 1, runnerWidth - 2,
                    runnerHeight - 1, false,
                    GUIManager.getTheme().alertScrollRGB1,
                    GUIManager.getTheme().alertScrollRGB2);
            g.setColor(GUIManager.getTheme().alertScrollFrameRGB);
            g.drawRect(x + 1, y + runnerY + 1,
                    runnerWidth - 2, runnerHeight - 1);
        }
    }

    /**
     * Draws one soft-key button in the row at y: pos 0 centres it in the left half, pos 1 in the
     * right half, and any other value across the whole width. Labels wider than the allowed width
     * are cut to fit. With poleWidth 220, a 40-pixel label at pos 0 starts (110 - 40) / 2 = 35
     * pixels in, and its box is the label width plus 2 pixels on each side.
     */
    private void button(Graphics g, String name, int x, int y, int pos) {
        int maxWidthButton = (poleWidth - 20) / 2;

        int xs = x;
        int sw = bordFont.stringWidth(name);

        if (pos == 0) {
            if (sw > maxWidthButton) {
                xs += (poleWidth / 2 - maxWidthButton) / 2;
                name = getShowString(name, g.getFont(), maxWidthButton);
            } else {
                xs += (poleWidth / 2 - sw) / 2; 
                maxWidthButton = sw;
            }
        } else if (pos == 1) {
            if (sw > maxWidthButton) {
                xs += poleWidth / 2 + (poleWidth / 2 - maxWidthButton) / 2;
                name = getShowString(name, g.getFont(), maxWidthButton);
            } else {
                xs += poleWidth / 2 + (poleWidth / 2 - sw) / 2;
                maxWidthButton = sw;
            }
        } else {
            // A lone button may use nearly the full width, 10 pixels less than the box.
            maxWidthButton = poleWidth - 10;    
            if (sw > maxWidthButton) { 
                xs += (poleWidth - maxWidthButton) / 2;
                name = getShowString(name, g.getFont(), maxWidthButton);
            } else {
                xs += (poleWidth - sw) / 2;
                maxWidthButton = sw;
            }
        }
        GUIManager.getTheme().gradientFill(g, xs - 2, y, maxWidthButton + 4,
                bordHeight, true, GUIManager.getTheme().cursorFonRGB1,
                GUIManager.getTheme().cursorFonRGB2);

        g.setColor(GUIManager.getTheme().cursorFrameRGB);
        g.drawRect(xs - 2, y, maxWidthButton + 4, bordHeight);
        g.setColor(GUIManager.getTheme().itemPasteRGB);
        GUIGraphics.drawString(g, name, xs, y + 2, 0);
    }

    /**
     * Acts only after the animation and only for FOREVER alerts. The left soft key or fire runs
     * the first left command and the right soft key runs the first right command, both through
     * guicl. DOWN scrolls while text still extends below the area (YS + totalHeight greater than
     * clipH), UP scrolls while YS is below zero, and the text and runner move together.
     */
    public void keyPressed(int key) {
        // with duplicated navigation, keys 5/8/2 act as fire/down/up
        if (!open) {
            if (timeout == FOREVER) {
                if ((key == GUIManager.LEFT_SOFT || key == GUIManager.FIRE ||
                                (GUIManager.isDuplicationOfKeysOfNavigation() 
                                && key == Canvas.KEY_NUM5)) && commandLeft != null) {
                    GUICommand guicL = (GUICommand) commandLeft[0];
                    guicl.commandAction(guicL, this);
                }
                if (key == GUIManager.RIGHT_SOFT && commandRight != null) {
                    GUICommand guicR = (GUICommand) commandRight[0];
                    guicl.commandAction(guicR, this);
                }
                if (key == GUIManager.DOWN || (GUIManager.isDuplicationOfKeysOfNavigation() 
                                && key == Canvas.KEY_NUM8)) {
                    if (YS + totalHeight > poleHeight - bordHeight * 5 / 2) {
                        YS -= step;
                        runnerY += runnerStep;
                    }
                }
                if (key == GUIManager.UP || (GUIManager.isDuplicationOfKeysOfNavigation() 
                                && key == Canvas.KEY_NUM2)) {
                    if (YS < 0) {
                        YS += step;
                        runnerY -= runnerStep;
                    }
                }
                repaint();
            }
        }
    }
    /**
     * A held key repeats the press, so scrolling continues.
     */
    public void keyRepeated(int key) {
        keyPressed(key);
    }

    /**
     * Empty: input is handled in keyPressed and keyRepeated instead.
     */
    void keyPress(int key) {
    }
    void keyRepeat(int key) {
    }
    void hideNotifyScreen() {
    }
    /**
     * Cuts s to fit w with no ellipsis: characters are added until the built prefix reaches w - 5
     * pixels, then the first i characters are kept. A string that already fits is returned
     * unchanged.
     */
    private String getShowString(String s, Font f, int w) {
        if (f.stringWidth(s) > w) {
            StringBuffer sb = new StringBuffer();
            char[] ch = s.toCharArray();
            for (int i = 0; i < s.length(); i++) {
                if (f.stringWidth(sb.toString()) >= w -5) {
                    sb.delete(0, sb.length());
                    sb.append(ch, 0, i);
                    break;
                }
                sb.append(ch[i]);
            }
            return sb.toString();
        }
        return s;
    }
}
