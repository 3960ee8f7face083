package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.gui.sidebar.dialogs.AboutDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The page shown at start and while no other page is chosen: the product logo and name, centred
 * on a white background (the same logo and name as the About dialog).
 */
public class SplashPage extends Composite {

	public SplashPage(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout());
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));

		String brand = Util.getApplicationProperties("product.brand");

		Label logo = new Label(this, SWT.NONE);
		logo.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, true));
		logo.setBackground(getBackground());
		logo.setImage(SWTResourceManager.getImage(AboutDialog.class, "logo-" + brand + ".gif"));

		Label product = new Label(this, SWT.CENTER);
		product.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true, true));
		product.setBackground(getBackground());
		product.setFont(SWTResourceManager.getFont("Arial", 16, SWT.BOLD));
		product.setText(MessageResourceFactory.getDialogMessageResource().getMessage("AboutDialog.ProductName." + brand));
	}
}
