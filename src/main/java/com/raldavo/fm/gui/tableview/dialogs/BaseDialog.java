/*
 * Base for modal SWT dialogs: a subclass builds `selectSH` in `init`, and `open` then lays it out,
 * centres it over the parent and runs a nested event loop until the shell is disposed, returning
 * null.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class BaseDialog extends Dialog {
    
    protected static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
    protected static final ResourceLocator databaseMsgResource = MessageResourceFactory.getDatabaseMessageResource();
    protected static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

    protected Shell selectSH;
    protected Display display;

    public BaseDialog(Shell parent) {
        super(parent);
    }
    
    public BaseDialog(Shell parent, int style) {
        super(parent, style);
    }
    
    /**
     * Returns the index of the first selected button. It returns 0 when none is selected or the
     * array is empty, which looks the same as the first button being selected.
     */
    protected int getRadioSelection(Button[] radioButtons) {
        for (int i = 0; i < radioButtons.length; i++) {
            if (radioButtons[i].getSelection()) {
                return i;
            }
        }
        return 0;
    }

    public Object open() {
        display = getParent().getDisplay();
        init();
        selectSH.layout();
        Rectangle parentSize = getParent().getBounds();
        Rectangle mySize = selectSH.getBounds();

        // Centres over the parent: with parent x 100, width 800 and dialog width 300, x is
        // (800-300)/2+100 = 350.
        int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

        selectSH.setLocation(new Point(locationX, locationY));

        selectSH.open();
        while (!selectSH.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return null;
    }
    
    /**
     * Does nothing by default; a subclass must assign `selectSH` here, or `open` fails with a
     * `NullPointerException`.
     */
    protected void init() {
    }
}
