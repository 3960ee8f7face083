/*
 * Shows a modal about box with the branded logo and product name, the version string, an optional
 * factory or service mode marker and the build time. open() builds the shell through
 * createContents and centres it over the parent shell. It then runs its own event loop, blocking
 * the caller until the shell is disposed by the OK button or by the window trim. Both the logo
 * file name and the product name message key come from the product.brand application property.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AboutDialog extends Dialog {

	Logger log = Logger.getLogger("AboutDialog");
	
	 static ResourceLocator msgResource = MessageResourceFactory.getDialogMessageResource();

    /**
     * Fixed version text shown after the localized version label; it is not read from any
     * property.
     */
    private static final String buildNumber = "4.5.60";

    /** The result. */
    protected Object result = false;
    /** The shell. */
    protected Shell shell;

    /**
     * Constructor.
     * 
     * @param parent
     *            the parent
     * @param style
     *            the style
     */
    public AboutDialog(Shell parent, int style) {
        super(parent, style);
    }

    /**
     * Constructor.
     * 
     * @param parent
     *            the parent
     */
    public AboutDialog(Shell parent) {
        this(parent, SWT.NONE);
    }

    /**
     * Open.
     * 
     * @return the object
     */
    public Object open() {
        createContents();
        shell.layout();
        // Center the dialog over the parent shell
        Rectangle parentSize = getParent().getBounds();
        Rectangle mySize = shell.getBounds();
        // Centres against the parent's bounds; for a parent at x=100 with width 1000 and this
        // 400-wide dialog, x becomes (1000-400)/2+100 = 400.
        int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
        shell.setLocation(new Point(locationX, locationY));
        shell.open();
        Display display = getParent().getDisplay();
        // Blocks here, dispatching events, until the shell is disposed; result is then returned,
        // and no code in this class changes it from false.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        return result;
    }

    /**
     * Creates the contents.
     */
    protected void createContents() {
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
        GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 10;
        // Three columns: the logo takes one cell and the product label the other two, each
        // separator spans all three, and the version, mode and build time labels share one row.
        gridLayout.numColumns = 3;
        shell.setLayout(gridLayout);
        // Fixed size of 400 by 200; open() lays the shell out but never packs it, so this size
        // stays.
        shell.setSize(400,200);
        // Create dialog components
        shell.setText(msgResource.getMessage("about_FMII_title"));

        Label logoL = new Label(shell, SWT.NONE);
        logoL.setLayoutData( new GridData() );
        // The image name is built from the brand property, so a brand value b loads "logo-b.gif"
        // relative to AboutDialog's class.
        logoL.setImage( SWTResourceManager.getImage( AboutDialog.class, "logo-"+Util.getApplicationProperties("product.brand")+".gif") );
        logoL.setBackground( shell.getDisplay().getSystemColor( SWT.COLOR_WHITE ) );

        Label productL = new Label( shell, SWT.WRAP );
        productL.setAlignment( SWT.CENTER );
        GridData gridData=new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1);
        // The width hint together with SWT.WRAP lets a long product name wrap across lines within
        // the two spanned cells.
        gridData.widthHint = 225;
        productL.setLayoutData( gridData );
        String brand = Util.getApplicationProperties("product.brand");
        productL.setText( msgResource.getMessage("AboutDialog.ProductName."+brand) );
        Label separatorL = new Label( shell, SWT.SEPARATOR | SWT.HORIZONTAL );
        separatorL.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 3, 1));
        Label versionL = new Label(shell, SWT.NONE);
        versionL.setText( msgResource.getMessage("version") + ": " + buildNumber );
        
        // Setting 2 shows a factory mode marker and 3 a service mode marker; any other value still
        // creates a blank label so the build time stays in the third column.
        if(SecurityModel.getSystemConfigSetting() == 2) {
        	Label xxL = new Label(shell, SWT.NONE);
        	xxL.setText(" FACTORY MODE ");
        }
        else if(SecurityModel.getSystemConfigSetting() == 3) {
        	Label xxL = new Label(shell, SWT.NONE);
        	xxL.setText(" SERVICE MODE ");
        }
        else {
	    	Label xxL = new Label(shell, SWT.NONE);
	    	xxL.setText("        ");
        }
        
        Label buildDateL = new Label(shell, SWT.NONE);
        buildDateL.setText(msgResource.getMessage("build_time")+": "+Util.getBuildTime() );
        Label separator2L = new Label( shell, SWT.SEPARATOR | SWT.HORIZONTAL );
        separator2L.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 3, 1));

        Button okButton = new Button(shell, SWT.NONE);
        okButton.setText( msgResource.getMessage("OK") );
        // The OK button sits alone in the first cell of the last row and takes the initial focus.
        okButton.setFocus();

        // Set listeners
        okButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // Disposing the shell ends the event loop in open().
                shell.dispose();
            }
        });
    }
}
