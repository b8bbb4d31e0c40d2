package com.gui;

/**
 * <code>GUICommandListener</code> is a listener interface for receiving
 * action events from command objects. 
 */
public interface GUICommandListener
{
  
    /**
     * It is gets invoked when a command is issued on the element screen.
     * @param command command issued on <code>GUIScreen</code> element.
     * @param source The source on which the command was issued
     * 
     * @see GUICommand#getAnchor()
     */
    public void commandAction(GUICommand command, DeviceScreen source);
}
