package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Class to add a label and a checkbox at the same time to a composite
 *
 */
public class LabeledChannelCheckBoxWidget {

  private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource(); 

  protected Button checkBox;
  protected String labelText;
  protected Composite parent;
  private Composite composite;
  private Label gasNameLabel;

  /**
   *
   * Construct a CheckBox group
   *
   * @param parent
   *            The parent composite to hold this CheckBox group
   * @param labelText
   *            The label of the checkBox
   *
   */
  public LabeledChannelCheckBoxWidget(Composite parent, String labelText) {
      // Both fields must be set before init(), which reads them. This also holds for subclasses
      // that override init().
      this.parent = parent;
      this.labelText = labelText;
      init();
  }

  public String getValue() {
    // "1" when checked and "0" otherwise, the same encoding setValue accepts.
    String booleanString = "0";
        if (checkBox.getSelection())
            booleanString = "1";

        return booleanString;
  }

  protected void init() {
    // Bordered one-column box holding, top to bottom, the caption, the gas name and the check box.
    composite = new Composite(parent, SWT.BORDER);
    composite.setLayout(new GridLayout());
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label label = new Label(composite, SWT.NONE);
    label.setText(labelText);

    // This will align the text to the center
    GridData labelData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    labelData.grabExcessHorizontalSpace = true;
    labelData.horizontalAlignment = GridData.CENTER;
    label.setLayoutData(labelData);

    gasNameLabel = new Label(composite, SWT.NONE);

    // This will align the text to the center
    GridData gasNameData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    gasNameData.grabExcessHorizontalSpace = true;
    gasNameData.horizontalAlignment = GridData.CENTER;
    gasNameLabel.setLayoutData(gasNameData);

    checkBox = new Button(composite, SWT.CHECK);

    GridData checkBoxData = new GridData();
    checkBoxData.grabExcessHorizontalSpace = true;
    checkBoxData.horizontalAlignment = GridData.END;
    checkBox.setLayoutData(checkBoxData);
    checkBox.setText(guiMsgResource.getMessage("Enable"));

  }

  public void setValue(String value) {
        boolean selection = false;
        // Only exactly "1" checks the box. Any other string unchecks it, and null throws
        // NullPointerException.
        if (value.equals("1"))
            selection = true;
        checkBox.setSelection(selection);
  }

  /**
   * The gas-name label starts empty, so the composite is laid out again to fit the new text width.
   */
  public void setGasName(String value) {

    gasNameLabel.setText(value);
    gasNameLabel.redraw();
    composite.layout();
  }
}
