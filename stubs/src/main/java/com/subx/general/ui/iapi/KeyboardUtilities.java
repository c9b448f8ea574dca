// Stand-in for the host application's type, written from the plug-in's calls.
package com.subx.general.ui.iapi;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
 * Keyboard tests shared by the widgets.
 */
public final class KeyboardUtilities
{
    private KeyboardUtilities()
    {
    }

    /**
     * @return true if the platform's menu shortcut key (Ctrl, or Command on a Mac) is held
     */
    public static boolean isMenuShortcutKey(InputEvent e)
    {
        return (e.getModifiersEx() & getMenuShortcutKeyMask()) != 0;
    }

    /**
     * Whether a key typed on a selected cell should start editing it: F2, or a printable
     * character typed without the menu shortcut, Ctrl, Alt or Meta keys.
     */
    public static boolean shouldBeginEdit(KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_F2)
        {
            return e.getID() == KeyEvent.KEY_PRESSED && (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK
                    | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) == 0;
        }
        if (e.getID() != KeyEvent.KEY_TYPED)
        {
            return false;
        }
        int blocking = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK
                | getMenuShortcutKeyMask();
        if ((e.getModifiersEx() & blocking) != 0)
        {
            return false;
        }
        char c = e.getKeyChar();
        return c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c);
    }

    private static int getMenuShortcutKeyMask()
    {
        if (GraphicsEnvironment.isHeadless())
        {
            return InputEvent.CTRL_DOWN_MASK;
        }
        return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
    }
}
