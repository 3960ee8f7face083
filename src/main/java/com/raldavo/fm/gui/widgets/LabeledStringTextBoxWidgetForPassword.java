/*
 * Shows a labelled single-line password field and converts its contents to and from the name/value
 * map used by NameValuePairModel, keyed by configId. init builds the optional label, the masked
 * Text, the optional trailing label and the listeners once, from the constructor; every other
 * method expects it to have run. setValue loads and remembers originalValue, which the focus
 * listener uses for colouring and isChanged uses for comparison. getValue hex-encodes the trimmed
 * text through AppUtil. Enablement is tracked per config id, so several sources can disable the
 * field independently.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.FMConstants;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LabeledStringTextBoxWidgetForPassword implements NameValuePairModel {

    Logger log = Logger
            .getLogger("LabeledStringTextBoxWidget");

    protected String configId;

    protected String labelText;

    protected Composite parent;

    protected Text text;

    /**
     * Config ids that currently ask for the field to be disabled; it is re-enabled only when this
     * set empties.
     */
    private HashSet<String> disabledConfigIds;

    protected boolean editable;

    protected int width;

    protected int height;

    /**
     * Maximum characters; it limits typing only when positive and editable, and is also passed to
     * the hex encoder in getValue.
     */
    protected int textLimit;

    /**
     * Text from the last setValue; stays null until a value is loaded.
     */
    protected Object originalValue;

    /**
     * Charset name; "US-ASCII" makes setValue take the stored string as is instead of decoding it.
     */
    protected String encoding;

    private int horizontalSpan;

    private int horizontalAlignment;

    private int horizontalIndent;

    private boolean includeLabelAfter;

    private String textAfter;

    /**
     * Uses no explicit span, alignment or indent (0 keeps the GridData defaults in init) and no
     * trailing label.
     */
    public LabeledStringTextBoxWidgetForPassword(String configId, Composite parent,
            String labelText, boolean editable, int width, int height,
            int textLimit, String encoding) {
        this(configId, parent, labelText, editable, width, height, textLimit,
                0, 0, 0, encoding);
    }

    public LabeledStringTextBoxWidgetForPassword(String configId, Composite parent,
            String labelText, boolean editable, int width, int height,
            int textLimit, int horizontalSpan, int horizontalAlignment,
            int horizontalIndent, String encoding) {
        this(configId, parent, labelText, editable, width, height, textLimit,
                horizontalSpan, horizontalAlignment, horizontalIndent, encoding,
                false, "");
    }

    /**
     * Fields must all be set before init runs, because init reads them to build and size the
     * controls.
     */
    public LabeledStringTextBoxWidgetForPassword(String configId, Composite parent,
            String labelText, boolean editable, int width, int height,
            int textLimit, int horizontalSpan, int horizontalAlignment,
            int horizontalIndent, String encoding, boolean includeLabelAfter,
            String textAfter) {
        this.configId = configId;
        this.parent = parent;
        this.labelText = labelText;
        disabledConfigIds = new HashSet<String>();

        this.editable = editable;
        this.width = width;
        this.height = height;
        this.textLimit = textLimit;
        this.encoding = encoding;
        this.horizontalSpan = horizontalSpan;
        this.horizontalAlignment = horizontalAlignment;
        this.horizontalIndent = horizontalIndent;
        this.includeLabelAfter = includeLabelAfter;
        this.textAfter = textAfter;
        init();
    }

    @Override
    public Map<String, String> getValue() {
        Map<String, String> map = new HashMap<String, String>();
        if (editable) {
            try {
                // The trimmed text is wrapped in a one-element array; textLimit and encoding are
                // passed along to AppUtil.
                map.put(configId, AppUtil.arrayToHexEncodedString(new String[]{
                    text.getText().trim()
                }, textLimit, encoding));
            } catch (UnsupportedEncodingException e) {
                log.error("Error: ", e);
            }
        }
        return map;
    }

    public String getText() {
        return text.getText();
    }

    public void setFocus() {
        text.setFocus();
    }

    public void setText(String value) {
        text.setText(value);
    }

    public void resetBackground() {
        text.setBackground(null);
    }

    /**
     * Intentionally does nothing.
     */
    public void setWarning() {
    }

    protected void init() {

        Label label = null;
        // An empty labelText creates no label, so the field takes one fewer grid cell in the
        // parent.
        if (labelText.length() > 0) {
            label = new Label(parent, SWT.NONE);
            label.setText(labelText + ":");
        }

        // SWT.PASSWORD masks the typed characters on screen.
        text = new Text(parent, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
        if (textLimit > 0 && editable) {
            text.setTextLimit(textLimit);
        }
        text.setEditable(editable);

        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;

        if (horizontalSpan > 0) {
            gridData.horizontalSpan = horizontalSpan;
        }

        // A zero or negative alignment falls back to END, and a zero or negative width to a
        // 180-pixel hint.
        if (horizontalAlignment > 0) {
            gridData.horizontalAlignment = horizontalAlignment;
        } else {
            gridData.horizontalAlignment = GridData.END;
        }

        if (horizontalIndent > 0) {
            gridData.horizontalIndent = horizontalIndent;
        }

        if (width > 0) {
            gridData.widthHint = width;
        } else {
            gridData.widthHint = 180;
        }

        if (height > 0) {
            gridData.heightHint = height;
        }

        text.setLayoutData(gridData);
        text.addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent event) {
                Text source = (Text) event.getSource();
                // The field is coloured as unchanged if it matches the loaded value or nothing has
                // been loaded; otherwise it gets the changed colour. For example, loading "abc"
                // and then typing "abd" turns it the changed colour when focus leaves.
                if (source.getText().equals(originalValue)
                        || originalValue == null) {
                    source
                            .setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
                } else {
                    source
                            .setForeground(FMConstants.DeviceConfigTextChangedColor);
                }
            }
        });

        text.addModifyListener(new ModifyListener() {

            // Every edit resets the colour to the original one, so the changed colour appears only
            // after focus is lost.
            public void modifyText(ModifyEvent event) {
                try {
                    Text source = (Text) event.getSource();
                    source
                            .setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
                } catch (Exception e) {
                }
            }
        });

        if (includeLabelAfter) {
            Label textAfterLabel = new Label(parent, SWT.NONE);
            textAfterLabel.setText(textAfter);
        }
        // Lays the parent out again so the controls just added become visible with their grid
        // data.
        parent.layout();
    }

    public void addFocusListener(FocusListener listener) {
        text.addFocusListener(listener);
    }

    public void addChangeListener(ModifyListener listener) {
        text.addModifyListener(listener);
    }

    public void notifyListener(int listenerType) {
        text.notifyListeners(listenerType, null);
    }

    @Override
    public void setValue(Map<String, String> value) throws Exception {
        // If the key is absent, the current text and originalValue stay as they are.
        String string = value.get(configId);
        if (string != null) {
            if (encoding.equals("US-ASCII")) {
                text.setText(string);
                originalValue = string;
            } else {
                // Only the first decoded element is shown and remembered.
                String[] stringToDecodedStringArray = AppUtil
                        .stringToDecodedStringArray(string, encoding);
                text.setText(stringToDecodedStringArray[0]);
                originalValue = stringToDecodedStringArray[0];
            }
        }
    }

    /**
     * Toggles editability only; the enabled state and disabledConfigIds are untouched.
     */
    public void setEnable(boolean enabled) {
        text.setEditable(enabled);
    }

    public void clear() {
        text.setText("");
    }

    public boolean isChanged() {
        // Before any setValue, originalValue is null, so this returns true.
        return !text.getText().equals(originalValue);
    }

    public void addKeyListener(KeyListener keyListener) {
        text.addKeyListener(keyListener);
    }

    @Override
    public void setEnable(boolean enabled, String enablerConfigId) {
        // Example: A disables, then B disables, giving the set {A, B}. When A re-enables, the set
        // becomes {B} and the field stays disabled. When B re-enables, the set is empty and the
        // field is enabled again.
        if (!enabled) {
            disabledConfigIds.add(enablerConfigId);
        } else {
            disabledConfigIds.remove(enablerConfigId);
        }

        // An enabled field simply follows the request. A disabled field is re-enabled only once no
        // disabler remains in the set.
        if (text.isEnabled()) {
            text.setEnabled(enabled);
        } else {
            if (disabledConfigIds.isEmpty()) {
                text.setEnabled(enabled);
            }
        }
    }

    public void selectAll() {
        text.selectAll();
    }

}
