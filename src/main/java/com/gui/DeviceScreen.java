/*
 * Base full-screen canvas that draws a themed frame (a backdrop, a title bar and a soft-key
 * command bar) and hands the area between the bars to a subclass's paintScreen, with the origin
 * moved to that area's top-left. Added commands are kept in one array plus left and right soft-key
 * subsets. A key press fires the matching command through the GUICommandListener. When a soft key
 * holds several commands, it instead opens a GUIMenu, which takes over painting and keys until a
 * command is chosen or the right soft key closes it. While the screen is shown, a low-priority
 * thread polls the theme about once a second and calls reset when its fonts change.
 */
package com.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class DeviceScreen extends GameCanvas 
{
  /**
   * Receives every fired command; it must be set before any key can reach a command.
   */
  GUICommandListener guicl = null;
  String title;
  /**
   * Captured once in the constructor and used for all layout.
   */
  int WIDTH;
  int HEIGHT;
  /**
   * Height of the content area: HEIGHT minus both bars, or all of HEIGHT in full-screen mode; e.g.
   * 320 − 2×20 = 280.
   */
  int clipHeight;
  /**
   * All added commands in insertion order; commandLeft and commandRight hold the ones anchored to
   * each soft key. A null array means no entries, because removing the last element yields null.
   */
  Object[] commandBuffer = null;
  Object[] commandLeft   = null;
  Object[] commandRight  = null;
  /**
   * While true, paint and keyPressed go to commandMenu instead of the screen.
   */
  private boolean showMenu = false;
  private GUIMenu commandMenu;
  /**
   * Only hides the title and command bars; the canvas itself is always in full-screen mode.
   */
  private boolean fullScreen = false;
  private Background background = null;
  private Image titleImage = null;
  /**
   * HCENTER is only the default: setTitle(String,int) can switch it to LEFT or RIGHT but never
   * back.
   */
  private int titleAlignment = Graphics.HCENTER;
  /**
   * Cached copies of the theme's fonts and heights, which fontCheck compares with the theme to
   * notice changes.
   */
  Font bordFont;
  Font itemFont;
  Font textFont;
  int bordHeight;
  int itemHeight;
  int textHeight;
  private FontCheckThread check;
  /**
   * Together with check, decides whether the font-check thread keeps looping.
   */
  boolean checkRunning = true;
  
  public DeviceScreen() 
  {
    // GameCanvas(false) leaves key events on, so keyPressed and keyRepeated are called.
    super(false);
    setFullScreenMode(true);
    this.title = "";
    this.WIDTH  = getWidth();
    this.HEIGHT = getHeight();
    this.bordFont = GUIManager.getTheme().bordFont;
    this.itemFont = GUIManager.getTheme().itemFont;
    this.bordHeight = GUIManager.getTheme().bordHeight;
    this.itemHeight = GUIManager.getTheme().itemHeight;
    this.clipHeight = (this.HEIGHT - this.bordHeight * 2);
    // The menu starts empty and sized to the screen; setCmdMenu fills and places it when a soft
    // key opens it.
    this.commandMenu = new GUIMenu(null, null, getWidth(), getHeight());
  }
  
  public final void setGUICommandListener(GUICommandListener l) 
  {
    this.guicl = l;
  }
  
  /**
   * A per-screen background takes precedence over GUIManager's global one in show.
   */
  public void setBackground(Background bg) 
  {
    background = bg;
  }
  
  public void setTitle(String s) 
  {
    if (s == null)
      title = "";
    else
      title = s;
  }
  
  /**
   * A null image keeps any image set earlier; none of the setters can remove it.
   */
  public void setTitle(String title, Image image) 
  {
    if (image != null) {
      titleImage = image;
    }
    setTitle(title);
  }
  
  /**
   * Only LEFT and RIGHT are accepted; any other value, HCENTER included, leaves the current
   * alignment.
   */
  public void setTitle(String title, int a) 
  {
    if (title == null) {
      this.title = "";
    } else {
      this.title = title;
    }
    if ((a == Graphics.LEFT) || (a == Graphics.RIGHT)) {
      titleAlignment = a;
    }
  }
  
  public void setTitle(String title, Image image, int a) 
  {
    if (image != null) {
      titleImage = image;
    }
    setTitle(title, a);
  }
  
  /**
   * Duplicates, by equals, are ignored. Commands with other anchors go only into commandBuffer and
   * are fired from keyPressed by anchor.
   */
  public final void addCommand(GUICommand cmd) 
  {
    if (!exist(commandBuffer, cmd)) 
    {
      commandBuffer = addElement(commandBuffer, cmd);
      if (cmd.getAnchor() == GUICommand.LEFT_SOFT) 
      {
        commandLeft = addElement(commandLeft, cmd);
      }
      else if (cmd.getAnchor() == GUICommand.RIGHT_SOFT) 
      {
        commandRight = addElement(commandRight, cmd);
      }
    }
  }
  
  /**
   * A command that is not present leaves the arrays as they were; removing the last one leaves
   * that array null.
   */
  public final void remmoveCommand(GUICommand cmd) 
  {
    if (cmd.getAnchor() == GUICommand.LEFT_SOFT) 
    {
      commandLeft = removeElement(commandLeft, cmd);
    }
    else if (cmd.getAnchor() == GUICommand.RIGHT_SOFT) 
    {
      commandRight = removeElement(commandRight, cmd);
    }
    commandBuffer = removeElement(commandBuffer, cmd);
  }
  
  /**
   * Recomputes clipHeight so the content area grows over the bars or shrinks back, e.g. 320 or 280
   * with bordHeight 20.
   */
  public void setFullScreen(boolean flag) 
  {
    this.fullScreen = flag;
    if (!flag) {
      this.clipHeight = (this.HEIGHT - this.bordHeight * 2);
    } else {
      this.clipHeight = this.HEIGHT;
    }
  }
  
  /**
   * Sets the colour and draws the string once through GUIGraphics.
   */
  static void paint3Dtext(Graphics g, String string, int x, int y, int a, int textRgb)
  {
    g.setColor(textRgb);
    GUIGraphics.drawString(g, string, x, y, a);
  }
  
  public void paint(Graphics g) 
  {
    if (showMenu) 
    {
      commandMenu.show(g);
    }
    else 
    {
      show(g);
    }
  }
  
  /**
   * Order matters: backdrop first, then the bars, then the subclass content clipped between them
   * so it cannot draw over the bars.
   */
  void show(Graphics g) 
  {
    int w = WIDTH;
    int bh = bordHeight;
    // Backdrop choice: this screen's own, then GUIManager's global one, then a theme gradient.
    if (this.background != null) {
      this.background.paint(g);
    } else if (GUIManager.getBackground() != null) {
      GUIManager.getBackground().paint(g);
    } else {
      GUIManager.getTheme().gradientFill(g, 0, 0, w, HEIGHT, true, GUIManager.getTheme().fonRGB1,
      GUIManager.getTheme().fonRGB2);
    }
    int xs;
    if (!this.fullScreen) 
    {
      GUIManager.getTheme().gradientFill(g, 0, 0, w, bh, true, GUIManager.getTheme().bordFonRGB1,
      GUIManager.getTheme().bordFonRGB2);
      g.setColor(GUIManager.getTheme().bordFrameRGB);
      g.drawRect(0, 0, w - 1, bh - 1);
      g.setFont(bordFont);
      // xs is the title's left edge; it moves right past the image plus a 2-pixel gap.
      xs = 2;
      if (this.titleAlignment == Graphics.LEFT) 
      {
        if (titleImage != null) 
        {
          GUIGraphics.drawImage(g, titleImage, xs, bh / 2, Graphics.VCENTER | Graphics.LEFT);
          xs += titleImage.getWidth() + 2;
        }
        paint3Dtext(g, title, xs, 1, Graphics.TOP | Graphics.LEFT, GUIManager.getTheme().bordTextRGB);
      }
      else if (titleAlignment == Graphics.HCENTER) 
      {
        if (titleImage != null) 
        {
          int iw = titleImage.getWidth() + 2;
          int sw = bordFont.stringWidth(title);
          // Centres image and text as one block: with w 240, a 16-pixel image (iw 18) and a
          // 100-pixel title, xss is 61 and the text starts at 79.
          int xss = (w - iw - sw) / 2;
          
          GUIGraphics.drawImage(g, titleImage, xss, bh / 2, Graphics.VCENTER | Graphics.LEFT);
          paint3Dtext(g, title, xss + iw, 1, Graphics.TOP | Graphics.LEFT, GUIManager.getTheme().bordTextRGB);
        } 
        else 
        {
          paint3Dtext(g, title, w / 2, 1, Graphics.TOP | Graphics.HCENTER, GUIManager.getTheme().bordTextRGB);
        }
      }
      else if (titleImage != null) 
      {
        int iw = titleImage.getWidth() + 2;
        int sw = bordFont.stringWidth(title);
        int xss = w - iw - sw;
        GUIGraphics.drawImage(g, titleImage, xss, bh / 2, Graphics.VCENTER | Graphics.LEFT);
        paint3Dtext(g, title, xss + iw, 1, Graphics.TOP | Graphics.LEFT, GUIManager.getTheme().bordTextRGB);
      } 
      else 
      {
        paint3Dtext(g, title, w, 1, Graphics.TOP | Graphics.RIGHT, GUIManager.getTheme().bordTextRGB);
      }
      int commandBarY = HEIGHT - bh;
      GUIManager.getTheme().gradientFill(g, 0, commandBarY, w, bh, true, GUIManager.getTheme().bordFonRGB1,
      GUIManager.getTheme().bordFonRGB2);
      g.setColor(GUIManager.getTheme().bordFrameRGB);
      g.drawRect(0, commandBarY, w - 1, bh - 1);
      // Each side shows its single command's label, or a fixed caption when it holds several and
      // pressing it opens the menu.
      if ((commandBuffer != null) && (commandBuffer.length > 0)) 
      {
        if ((commandLeft != null) && (commandLeft.length == 1)) 
        {
          GUICommand uic = (GUICommand)commandLeft[0];
          // MIDP treats anchor 0 as TOP|LEFT.
          paint3Dtext(g, uic.getLabel(), 1, commandBarY + 1, 0, GUIManager.getTheme().bordTextRGB);
        }
        else if ((commandLeft != null) && (commandLeft.length > 1)) 
        {
          paint3Dtext(g, "Меню", 1, commandBarY + 1, 0, GUIManager.getTheme().bordTextRGB);
        }
        if ((commandRight != null) && (commandRight.length == 1)) 
        {
          GUICommand uic = (GUICommand)commandRight[0];
          paint3Dtext(g, uic.getLabel(), w - 1, commandBarY + 1, Graphics.TOP | Graphics.RIGHT, GUIManager.getTheme().bordTextRGB);
        }
        else if ((commandRight != null) && (commandRight.length > 1)) 
        {
          paint3Dtext(g, "Опции", w - 1, commandBarY + 1, Graphics.TOP | Graphics.RIGHT, GUIManager.getTheme().bordTextRGB);
        }
      }
    }
    else 
    {
      // With no bars, the content area starts at the top.
      bh = 0;
    }
    // e.g. 240×320 with bh 20 gives a 238×279 content area starting at y 20.
    g.setClip(0, bh, w - 2, clipHeight - 1);
    // setClip replaces any earlier clip, so the clip origin is (0, bh); translating to it lets
    // paintScreen draw from (0,0).
    g.translate(g.getClipX(), g.getClipY());
    paintScreen(g, g.getClipWidth(), g.getClipHeight());
    // Undoes the translation and restores a full-screen clip.
    g.translate(0, -bh);
    g.setClip(0, 0, w, HEIGHT);
  }
  
  /**
   * Soft keys use the left or right list; other keys fire the first command in commandBuffer whose
   * anchor matches.
   */
  public void keyPressed(int key) 
  {
    if (!showMenu) 
    {
      if (key == GUIManager.LEFT_SOFT) 
      {
        // One command fires directly; several open the menu listing them.
        if ((commandLeft != null) && (commandLeft.length == 1)) 
        {
          GUICommand guicL = (GUICommand)commandLeft[0];
          guicl.commandAction(guicL, this);
        }
        else if ((commandLeft != null) && (commandLeft.length > 1)) 
        {
          // Returning here skips keyPress, so the subclass never sees the key that opened the
          // menu.
          showMenu = true;
          setCmdMenu(commandLeft, 1);
          repaint();
          return;
        }
      } 
      else if (key == GUIManager.RIGHT_SOFT) 
      {
        if ((commandRight != null) && (commandRight.length == 1)) 
        {
          GUICommand guicR = (GUICommand)commandRight[0];
          guicl.commandAction(guicR, this);
        }
        else if ((commandRight != null) && (commandRight.length > 1)) 
        {
          showMenu = true;
          setCmdMenu(commandRight, -1);
          repaint();
          return;
        }
      } 
      else if (key == GUIManager.LEFT) 
      {
        // Navigation keys are compared with GUIManager's codes and digit keys with Canvas codes.
        int ind = existCommand(GUICommand.LEFT);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == GUIManager.RIGHT) 
      {
        int ind = existCommand(GUICommand.RIGHT);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == GUIManager.UP) 
      {
        int ind = existCommand(GUICommand.UP);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == GUIManager.DOWN) 
      {
        int ind = existCommand(GUICommand.DOWN);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == GUIManager.FIRE) 
      {
        int ind = existCommand(GUICommand.FIRE);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_NUM0) 
      {
        int ind = existCommand(GUICommand.KEY_NUM0);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_NUM1) 
      {
        int ind = existCommand(GUICommand.KEY_NUM1);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_NUM2) 
      {
        int ind = existCommand(GUICommand.KEY_NUM2);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_NUM3) 
      {
        int ind = existCommand(GUICommand.KEY_NUM3);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_NUM4) 
      {
        int ind = existCommand(GUICommand.KEY_NUM4);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_NUM5) 
      {
        int ind = existCommand(GUICommand.KEY_NUM5);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_NUM6) 
      {
        int ind = existCommand(GUICommand.KEY_NUM6);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_NUM7) 
      {
        int ind = existCommand(GUICommand.KEY_NUM7);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_NUM8) 
      {
        int ind = existCommand(GUICommand.KEY_NUM8);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_NUM9) 
      {
        int ind = existCommand(GUICommand.KEY_NUM9);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_POUND) 
      {
        int ind = existCommand(GUICommand.KEY_POUND);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      else if (key == Canvas.KEY_STAR) 
      {
        int ind = existCommand(GUICommand.KEY_STAR);
        if (ind != -1) 
        {
          guicl.commandAction((GUICommand)commandBuffer[ind], this);
        }
      }
      // Runs even when a command was fired, so the subclass still sees the key.
      keyPress(key);
    }
    else 
    {
      // In the menu, the left soft key, fire, or 5 when navigation duplication is on, chooses the
      // highlighted entry.
      if ((key == GUIManager.LEFT_SOFT) || (key == GUIManager.FIRE) || ((GUIManager.isDuplicationOfKeysOfNavigation()) && (key == Canvas.KEY_NUM5)))
      {
        // The entry is matched back to a command by label across all of commandBuffer; with equal
        // labels, the first one added wins. showMenu is cleared before the listener runs.
        String selectedLabel = commandMenu.getString(commandMenu.getSelectedIndex());
        for (int i = 0; i < commandBuffer.length; i++) 
        {
          GUICommand guic = (GUICommand)commandBuffer[i];
          String s = guic.getLabel();
          if (s.equals(selectedLabel)) 
          {
            showMenu = false;
            guicl.commandAction(guic, this);
            break;
          }
        }
      }
      // Closes the menu without firing anything.
      if (key == GUIManager.RIGHT_SOFT) 
      {
        showMenu = false;
      }
      // With duplication on, 8 and 2 also move the highlight down and up.
      if ((key == GUIManager.DOWN) || ((GUIManager.isDuplicationOfKeysOfNavigation()) && (key == Canvas.KEY_NUM8))) 
      {
        commandMenu.down();
      }
      if ((key == GUIManager.UP) || ((GUIManager.isDuplicationOfKeysOfNavigation()) && (key == Canvas.KEY_NUM2))) 
      {
        commandMenu.up();
      }
    }
    repaint();
  }
  
  /**
   * Repeats reach the subclass only while the menu is closed.
   */
  public void keyRepeated(int key) 
  {
    if (!showMenu) 
    {
      keyRepeat(key);
    }
    repaint();
  }
  
  // ind: 1 opens the menu from the left soft key, -1 from the right one
  private void setCmdMenu(Object[] items, int ind) 
  {
    // Builds parallel label and image arrays in list order for the menu.
    String[] labels = new String[items.length];
    Image[] img = new Image[items.length];
    for (int i = 0; i < items.length; i++) 
    {
      GUICommand uic = (GUICommand)items[i];
      labels[i] = uic.getLabel();
      img[i] = uic.getImage();
    }
    commandMenu.append(labels, img);
    // Both sides put the menu's bottom on the command bar, or on the screen bottom in full-screen
    // mode; e.g. 320 − 20 − a getHeightPole() of 100 gives y 200. They differ only in the fixed x.
    if (ind == 1) 
    {
      commandMenu.setX(-2000);
      if (!fullScreen) {
        commandMenu.setY(getHeight() - bordHeight - commandMenu.getHeightPole());
      } else {
        commandMenu.setY(getHeight() - commandMenu.getHeightPole());
      }
    }
    else if (ind == -1) 
    {
      commandMenu.setX(-3000);
      if (!fullScreen) {
        commandMenu.setY(getHeight() - bordHeight - commandMenu.getHeightPole());
      } else {
        commandMenu.setY(getHeight() - commandMenu.getHeightPole());
      }
    }
  }
  
  /**
   * A null array or null obj gives false; addElement and setElement never store null, so the loop
   * cannot meet a null entry.
   */
  final boolean exist(Object[] objAr, Object obj) 
  {
    if ((obj != null) && (objAr != null)) 
    {
      int sz = objAr.length;
      if (sz > 0) 
      {
        for (int i = 0; i < sz; i++) 
        {
          if (objAr[i].equals(obj)) 
          {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Returns a new array one longer with obj at the end, or a one-element array when objAr is null;
   * the input array is left unchanged.
   */
  final Object[] addElement(Object[] objAr, Object obj) 
  {
    if (obj != null) 
    {
      if (objAr != null) 
      {
        int sz = objAr.length;
        Object[] objTmp = new Object[sz + 1];
        System.arraycopy(objAr, 0, objTmp, 0, sz);
        objTmp[sz] = obj;
        return objTmp;
      }
      objAr = new Object[1];
      objAr[0] = obj;
      return objAr;
    }
    return null;
  }
  
  /**
   * Removes only the first element equal to obj; if none matches, the same array is returned.
   */
  final Object[] removeElement(Object[] objAr, Object obj) 
  {
    if (objAr != null) {
      int sz = objAr.length;
      for (int i = 0; i < sz; i++) {
        if (objAr[i].equals(obj)) {
          objAr = removeElement(objAr, i);
          break;
        }
      }
      return objAr;
    }
    return null;
  }
  
  /**
   * Copies all but index into a new array of sz − 1; e.g. removing index 1 from [a,b,c] gives
   * [a,c]. A single-element array yields null, which callers read as empty.
   */
  final Object[] removeElement(Object[] objAr, int index) 
  {
    if (objAr != null) {
      int sz = objAr.length;
      if ((index >= 0) && (index < sz) && (sz > 1)) {
        Object[] objTmp = new Object[sz - 1];
        int j = 0;
        for (int i = 0; i < sz; i++) {
          if (i != index) {
            objTmp[j] = objAr[i];
            j++;
          }
        }
        return objTmp;
      }
    }
    return null;
  }
  
  /**
   * Returns the commandBuffer index of the first command with this anchor, or −1 if there is none
   * or the buffer is null.
   */
  private int existCommand(int anchor) 
  {
    if (commandBuffer != null) {
      int sz = commandBuffer.length;
      for (int i = 0; i < sz; i++) {
        GUICommand c = (GUICommand)commandBuffer[i];
        if (c.getAnchor() == anchor) {
          return i;
        }
      }
    }
    return -1;
  }
  
  /**
   * Replaces in place and returns the same array; an out-of-range index changes nothing.
   */
  Object[] setElement(Object[] objAr, Object obj, int index) 
  {
    if ((objAr != null) && (obj != null)) {
      if ((index >= 0) && (index < objAr.length)) {
        objAr[index] = obj;
      }
      return objAr;
    }
    return null;
  }
  
  /**
   * Called about once a second by FontCheckThread. A changed border font also changes bordHeight
   * and so clipHeight; either change calls reset so the subclass can lay itself out again. It
   * repaints even when nothing changed.
   */
  void fontCheck() 
  {
    if (!bordFont.equals(GUIManager.getTheme().bordFont)) 
    {
      bordFont = GUIManager.getTheme().bordFont;
      bordHeight = GUIManager.getTheme().bordHeight;
      if (!fullScreen) {
        clipHeight = (HEIGHT - bordHeight * 2);
      } else {
        clipHeight = HEIGHT;
      }
      reset();
    }
    if (!itemFont.equals(GUIManager.getTheme().itemFont)) 
    {
      itemFont = GUIManager.getTheme().itemFont;
      itemHeight = GUIManager.getTheme().itemHeight;
      reset();
    }
    repaint();
  }
  
  /**
   * Receives a Graphics already translated to the content area and clipped to it, plus that area's
   * size.
   */
  abstract void paintScreen(Graphics g, int w, int h);
  abstract void keyPress(int key);
  abstract void keyRepeat(int key);
  abstract void reset();
  abstract void showNotifyScreen();
  /**
   * Called after the font-check thread state is updated; it is skipped when hideNotify returns
   * early.
   */
  abstract void hideNotifyScreen();
  
  /**
   * Polls fontCheck for one screen; showNotify starts it at minimum priority.
   */
  static final class FontCheckThread extends Thread 
  {
    private final DeviceScreen screen;
    
    FontCheckThread(DeviceScreen screen) 
    {
      this.screen = screen;
    }
    
    /**
     * Stops when hideNotify clears the flag or a later show has started another thread. An
     * exception is swallowed and the loop retries straight away, with no sleep.
     */
    public void run() {
      while (this.screen.checkRunning && this.screen.check == this) {
        try {
          this.screen.fontCheck();
          Thread.sleep(1000L);
        }
        catch (Exception e) {}
      }
    }
  }
  
  protected void hideNotify() 
  {
    // MicroEmulator tells a screen it is hidden after it tells the next one it is shown: a screen
    // shown again at once (wait screen and back) is still current here and keeps its thread.
    if (isShown()) return;
    // Clearing check lets the next showNotify start a new thread, and fails the old thread's loop
    // test when it wakes.
    this.checkRunning = false;
    this.check = null;
    hideNotifyScreen();
  }
  
  protected void showNotify() 
  {
    this.checkRunning = true;
    // A new thread is started on every show after a hide; a screen shown again before its
    // hideNotify keeps the one it has. A thread from the last show that is still in its sleep ends
    // when it wakes.
    if (this.check == null) {
      this.check = new FontCheckThread(this);
      this.check.setPriority(Thread.MIN_PRIORITY);
      this.check.start();
    }
    showNotifyScreen();
  }
}
