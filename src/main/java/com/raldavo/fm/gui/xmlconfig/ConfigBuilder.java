/*
 * Builds an SWT configuration interface from an XML description loaded from the classpath, and
 * records which widgets carry which NVP variables. initConfigGui parses the file with XPath and
 * passes the root to addXMLNodes, which walks the DOM recursively. Container elements (tabfolder,
 * tab, group, composite) swap the shared parent field for the length of their subtree. Control
 * elements call a builder that reads attributes, creates the widget, attaches adaptors and
 * observers, fills defaultValues and registers the widget in controlMap and mcconfigControlMap.
 * setNVPValues and getNVPValues later move values into and out of those registered controls, so
 * initConfigGui must run first.
 */
package com.raldavo.fm.gui.xmlconfig;

import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.listener.CheckBoxSelectionChangeListener;
import com.raldavo.fm.gui.listener.DropDownSelectionChangeListener;
import com.raldavo.fm.gui.listener.RadioButtonSelectionChangeListener;
import com.raldavo.fm.gui.widgets.WidgetElements;
import com.raldavo.fm.gui.xmlconfig.widgets.DeviceConfigLabelledNumTextBox;
import com.raldavo.fm.gui.xmlconfig.widgets.DeviceConfigLabelledTextBox;
import com.raldavo.fm.gui.xmlconfig.widgets.DeviceConfigLabelledTextBoxUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.IMCUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.LabelList;
import com.raldavo.fm.gui.xmlconfig.widgets.MCConfigComposite;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledAlarmSpinnerWUnit;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledCheckBox;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledCheckBoxUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledDropDown;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledDropDownUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledRadio;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledRadioInline;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledRadioInlineUpdatable;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnitForBronco;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnitUpdateable;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnitUpdateableForBronco;
import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledTimeZone;
import com.raldavo.fm.gui.xmlconfig.widgets.OptionDescriptor;
import com.raldavo.fm.gui.xmlconfig.widgets.valueadaptors.IControlValueAdaptor;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * This class drives building a config dialog based on an XML file describing the
 * user interface. Once the user interface is built the HashMap of controls can be
 * used to populate the user interface. For this to work controls need to be labeled
 * in the XML file so that their IDs equal the names of valid HashMap elements.
 */
public class ConfigBuilder {

   /**
    * Used as the log message when building fails inside initConfigGui.
    */
   private static final String ERROR_DIALOG_TITLE = "Error Building Configuration Interface";

   /**
    * Composite that new widgets are created in; addTab, addGroup and addComposite replace it, and
    * addXMLNodes restores it after each node, so its value depends on the current depth of the
    * recursive walk.
    */
   Composite parent;
   /**
    * Most recently created tab folder; addTab attaches tabs to this, so a tab element only works
    * after an enclosing tabfolder element has set it.
    */
   CTabFolder tabFolder;
   Composite tabComp;
   /**
    * Filled by each control's addToControlHashes; handed to callers through getControlMap.
    */
   ControlHashMap controlMap = new ControlHashMap();
   /**
    * Also filled by addToControlHashes; observer lookups read it during building, and setNVPValues
    * and getNVPValues iterate over it afterwards.
    */
   HashMap<String, MCConfigComposite> mcconfigControlMap = new HashMap<String, MCConfigComposite>();
   /**
    * Maps an output variable to its default value from the XML; updatable controls also add an
    * output variable plus "_E" entry set to "0". It is returned from initConfigGui.
    */
   HashMap<String, String> defaultValues = new HashMap<String, String>();
   private Logger log = Logger.getRootLogger();

   /**
    * Set at the start of initConfigGui and read by xlate, so labels cannot be translated before
    * that call.
    */
   private ResourceLocator guiMessageResource;

   /**
    * Last path segment chosen in initConfigGui; addXMLNodes compares it to pick the spinner
    * variant.
    */
   private String guiXmlFileName;

   /**
    * Constructor requiring a parent composite to be provided.
    * 
    * @param parent
    *           composite to become the parent of built controls
    */
   public ConfigBuilder(Composite parent) {
      // Only the starting container is stored here; nothing is built until initConfigGui is
      // called.
      this.parent = parent;
   }

   /**
    * This is the main entry point for the ConfigBuilder class. A configuration dialog
    * is defined by an xml file. This method parses the xml file and builds each element
    * specified. Modifiable elements are stored in a HashMap for later look up.
    * 
    * @param guiFileName
    *           the xml description of the required user interface
    * @throws Exception
    *            any errors encountered
    * @return HashMap<String, String> the defaultValues map of all the Widgets, in
    *         String key and String value pairs.
    * 
    * */
   public HashMap<String, String> initConfigGui(String guiFileName)
      throws Exception {
      try {
         // Loaded before any node is visited, because every builder translates its label through
         // xlate.
         guiMessageResource = MessageResourceFactory.getGUIMessageResource();
         XPath xpath = XPathFactory.newInstance().newXPath();
         // The file is looked up as a resource through the system class loader, so guiFileName is
         // a classpath-relative path and not a file system path.
         InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream(guiFileName);

         if (is == null) {
            throw new Exception(guiFileName + " cannot be found!");
         }
         // Keeps the sixth slash-separated segment, so the resource path must have at least six
         // segments. For example, "a/b/c/d/e/BRDirectConfigGui.xml" yields
         // "BRDirectConfigGui.xml", which later selects the Double-based spinners.
         guiXmlFileName = guiFileName.split("/")[5];
         InputSource inputSource = new InputSource(is);

         // Only the root guiConfig element is selected; everything below it is reached through
         // addXMLNodes recursion and not through further XPath queries.
         NodeList topNodes = (NodeList) xpath.evaluate("/guiConfig", inputSource, XPathConstants.NODESET);

         for (int i = 0; i < topNodes.getLength(); i++) {
            addXMLNodes(topNodes.item(i));
         }
      }
      catch (XPathExpressionException parseException) {
         // A parse failure reaches here wrapped by XPath. The line number of the SAX cause is put
         // into the message. The new checked Exception is thrown from a catch clause, so the
         // sibling catch below does not wrap it. When no cause is attached, execution carries on
         // and the defaults gathered so far are returned.
         SAXParseException saxE = (SAXParseException) parseException.getCause();
         if (saxE != null) {
            throw new Exception("Error in xml config file at line: " + saxE.getLineNumber() + ", "
               + saxE.getMessage());
         }

      }
      catch (Exception e) {
         // something bad happened, log it and throw a runtime exception .
         log.error(ERROR_DIALOG_TITLE, e);
         // Any other failure, including a missing file or a bad numeric attribute, is logged with
         // its stack trace and rethrown unchecked with only the message kept.
         throw new RuntimeException(e.getMessage());
      }
      // Returned map is the live field, so later builder calls on this instance would change what
      // the caller holds.
      return defaultValues;
   }

   /**
    * This method handles translation of the XML file into controls to represent the desired
    * configuration interface. Every element in the XML file heirarchy is examined and the
    * appropriate control or container is built on the fly.
    * 
    * @param topNode
    *           current node of the xml file being examined
    * @throws Exception
    *            any errors encountered
    */
   private void addXMLNodes(Node topNode)
      throws Exception {
      // Container branches below change parent for their children. Restoring it at the end means
      // sibling elements that follow a tab, group or composite are placed back in the enclosing
      // container and not inside it.
      Composite oldTopComp = parent;
      NodeList controls = topNode.getChildNodes();
      // Whitespace text nodes and unknown element names match no branch and only pass through the
      // restore step, so they add nothing.
      if (topNode.getNodeName().equals("guiConfig")) {
         for (int j = 0; j < controls.getLength(); j++) {
            addXMLNodes(controls.item(j));
         }
      }
      else if (topNode.getNodeName().equals("tabfolder")) {
         addTabFolder(topNode);
         for (int j = 0; j < controls.getLength(); j++) {
            addXMLNodes(controls.item(j));
         }
         // Selection is set only after every child tab exists, so the first tab is the one shown
         // initially.
         tabFolder.setSelection(0);
         tabFolder.setSimple(false);
      }
      else if (topNode.getNodeName().equals("tab")) {
         addTab(topNode);
         for (int j = 0; j < controls.getLength(); j++) {
            addXMLNodes(controls.item(j));
         }
      }
      else if (topNode.getNodeName().equals("group")) {
         addGroup(topNode);
         for (int j = 0; j < controls.getLength(); j++) {
            addXMLNodes(controls.item(j));
         }
      }
      else if (topNode.getNodeName().equals("composite")) {
         addComposite(topNode);
         for (int j = 0; j < controls.getLength(); j++) {
            addXMLNodes(controls.item(j));
         }
      }
      else if (topNode.getNodeName().equals("spinner")
         || topNode.getNodeName().equals("updtSpinner")) {
         // The name comparison ignores case. Only these two files get the Double-based spinner
         // builders, which accept fractional bounds; every other file uses the Integer-based ones.
         if (guiXmlFileName.equalsIgnoreCase("BRDirectConfigGui.xml")
            || guiXmlFileName.equalsIgnoreCase("BSDirectConfigGui.xml")) {
            addSpinnerControlForBronco(parent, topNode);
         }
         else {
            addSpinnerControl(parent, topNode);
         }

      }
      else if (topNode.getNodeName().equals("spacer")) {
         // A spacer reads no attributes and is never registered in the control maps.
         WidgetElements.drawSpacer(parent, 12);
      }
      else if (topNode.getNodeName().equals("checkbox")
         || topNode.getNodeName().equals("updtCheckbox")) {
         addCheckboxControl(parent, topNode);
      }
      else if (topNode.getNodeName().equals("dropDown")
         || topNode.getNodeName().equals("updtDropDown")) {
         addDropDown(parent, topNode);
      }
      else if (topNode.getNodeName().equals("timezone")) {
         addTimeZone(parent, topNode);
      }
      else if (topNode.getNodeName().equals("radio")
         || topNode.getNodeName().equals("radioInline")
         || topNode.getNodeName().equals("updtRadioInline")) {
         addRadioControl(parent, topNode);
      }
      else if (topNode.getNodeName().equals("labelList")) {
         addLabelList(parent, topNode);
      }
      else if (topNode.getNodeName().equals("textBox")) {
         // Text boxes and numeric text boxes take the container from the parent field and not from
         // an argument, which gives the same result because parent is passed to every other
         // builder here.
         addTextBox(topNode);
      }
      else if (topNode.getNodeName().equals("textNumBox")) {
         addNumTextBox(topNode);
      }
      else if (topNode.getNodeName().equals("alarmSpinner")) {
         addAlarmSpinnerControl(parent, topNode);
      }
      parent = oldTopComp;
   }

   /**
    * Builds a numeric text box. Missing max or min become 0, while the spinners use null. A
    * non-numeric value throws NumberFormatException, which initConfigGui turns into a
    * RuntimeException.
    */
   private void addNumTextBox(Node topNode) {

      String guiID = getAttributeValue(topNode, "gui_id");
      String labelID = getAttributeValue(topNode, "gui_label_id");
      String outputVar = getAttributeValue(topNode, "output_var");
      String format = getAttributeValue(topNode, "format");
      int max = 0;
      int min = 0;
      String maxString = getAttributeValue(topNode, "max");
      String minString = getAttributeValue(topNode, "min");
      String editableString = getAttributeValue(topNode, "editable");
      String defaultValue = getAttributeValue(topNode, "default");
      String multi = getAttributeValue(topNode, "multi");
      // The multi attribute is only logged here; the numeric box builder does not receive it.
      log.debug("attribute multi:" + multi);
      if (maxString.length() > 0) {
         max = Integer.valueOf(maxString);
      }
      if (minString.length() > 0) {
         min = Integer.valueOf(minString);
      }
      boolean editable = true;
      // Only the text "false" in any case turns editing off; an absent or other value leaves the
      // box editable.
      if (editableString.equalsIgnoreCase("false")) {
         editable = false;
      }

      String updatable = getAttributeValue(topNode, "updatable");

      DeviceConfigLabelledNumTextBox control = null;
      // getAttributeValue never returns null, so any non-empty updatable attribute selects this
      // branch. Both branches call the same builder; the updatable one also records the default
      // and an "_E" entry of "0".
      if (updatable != null && updatable.length() > 0) {
         control = DeviceConfigLabelledNumTextBox.buildFromXML(parent, guiID, xlate(labelID), outputVar, max, min, editable, defaultValue);
         if (defaultValue.length() > 0) {
            defaultValues.put(outputVar, defaultValue);
            // The "_E" key is the one setNVPValues treats as the updatable switch for this
            // control. Defaulting it to "0" means the control starts as not updatable until a
            // device value of "1" arrives.
            defaultValues.put(outputVar + "_E", "0");
         }
      }
      else {
         control = DeviceConfigLabelledNumTextBox.buildFromXML(parent, guiID, xlate(labelID), outputVar, max, min, editable, defaultValue);
      }
      
      // Format is applied before registration, so the control enters the maps in its final form.
      control.setGUIElementFormat(format);
      control.addToControlHashes(controlMap, mcconfigControlMap);
   }

   /**
    * Adds text box to the composite.
    * 
    * @param topNode
    */
   private void addTextBox(Node topNode) {

      // Builds a plain or updatable text box. The updatable builder ignores the editable and
      // default attributes; the plain builder receives both.
      String guiID = getAttributeValue(topNode, "gui_id");
      String labelID = getAttributeValue(topNode, "gui_label_id");
      String outputVar = getAttributeValue(topNode, "output_var");
      String format = getAttributeValue(topNode, "format");
      int max = 0;
      String maxString = getAttributeValue(topNode, "max");
      String editableString = getAttributeValue(topNode, "editable");
      String defaultValue = getAttributeValue(topNode, "default");
      String multi = getAttributeValue(topNode, "multi");
      log.debug("attribute multi:" + multi);
      // Absent max stays 0; what 0 means is up to the text box builder.
      if (maxString.length() > 0) {
         max = Integer.valueOf(maxString);
      }
      boolean editable = true;
      if (editableString.equalsIgnoreCase("false")) {
         editable = false;
      }

      String updatable = getAttributeValue(topNode, "updatable");

      DeviceConfigLabelledTextBox control = null;
      boolean isMulti = false;
      // Any value beginning with "1" turns on multi-line entry, so "1" and "10" both do; an empty
      // attribute leaves it off.
      if (multi.startsWith("1")) {
         isMulti = true;
         log.debug("set multi to true");
      }

      if (updatable != null && updatable.length() > 0) {
         control =
            DeviceConfigLabelledTextBoxUpdatable.buildFromXML(parent, guiID, xlate(labelID), outputVar, max, isMulti);
         // Defaults are recorded only for the updatable variant; a default on a plain text box
         // reaches only the widget and not defaultValues.
         if (defaultValue.length() > 0) {
            defaultValues.put(outputVar, defaultValue);
            defaultValues.put(outputVar + "_E", "0");
         }
      }
      else {
         control =
            DeviceConfigLabelledTextBox.buildFromXML(parent, guiID, xlate(labelID), outputVar, max, editable, isMulti,
               defaultValue);
      }

      control.setGUIElementFormat(format);
      control.addToControlHashes(controlMap, mcconfigControlMap);
   }

   /**
    * Adds a radio control to the composite based on the specific type of radio
    * button defined by the XML tag <code>radioInline</code>. The heirarchy nodes of the
    * radio control are derrived because radio buttons have a list of child
    * label option elements labelled <code>option</code>
    * 
    * @param composite
    *           parent composite
    * @param topNode
    *           current node being examined
    */
   private void addRadioControl(Composite composite, Node topNode) {
      // Options are read from the option children before the widget is built, so their order in
      // the XML becomes the order of the buttons.
      ArrayList<OptionDescriptor> options = new ArrayList<OptionDescriptor>();
      getNodeOptionDescriptors(topNode, options);

      String guiID = getAttributeValue(topNode, "gui_id");
      String labelID = getAttributeValue(topNode, "gui_label_id");
      String outputVar = getAttributeValue(topNode, "output_var");
      String format = getAttributeValue(topNode, "format");
      String defaultValue = getAttributeValue(topNode, "default");

      // addXMLNodes only sends radio, radioInline and updtRadioInline here, so one of the three
      // branches below always assigns the control.
      MCLabelledRadio control = null;
      if (topNode.getNodeName().equals("updtRadioInline")) {
         // build a updatable radio list
         control =
            MCLabelledRadioInlineUpdatable.buildFromXML(parent, guiID, xlate(labelID), options
               .toArray(new OptionDescriptor[0]), outputVar);
         // Only the updatable radio records its defaults; the static variants ignore the default
         // attribute for defaultValues.
         if (defaultValue.length() > 0) {
            defaultValues.put(outputVar, defaultValue);
            defaultValues.put(outputVar + "_E", "0");
         }
      }
      else if (topNode.getNodeName().equals("radioInline")) {
         // build an static radio list
         control =
            MCLabelledRadioInline.buildFromXML(parent, guiID, xlate(labelID), options
               .toArray(new OptionDescriptor[0]), outputVar);
      }
      else if (topNode.getNodeName().equals("radio")) {
         // build an static radio list
         control =
            MCLabelledRadio
               .buildFromXML(parent, guiID, "", options.toArray(new OptionDescriptor[0]), outputVar);
      }

      // Radio controls get no get or set value adaptors, unlike the drop-down, checkbox and
      // spinners.
      control.setGUIElementFormat(format);

      control.addToControlHashes(controlMap, mcconfigControlMap);
   }

   /**
    * Gets all <code>option</code> child nodes of a particular XML tag and builds an
    * array list of option descriptors for a drop down list or radio control.
    * 
    * @see OptionDescriptor
    * 
    * @param topNode
    *           current node being parsed in the XML file
    * @param optionsArray
    *           holds the list of options
    */
   private void getNodeOptionDescriptors(Node topNode, ArrayList<OptionDescriptor> optionsArray) {
      // Only direct children named option are used. Other children, including whitespace text, are
      // skipped, and nested options are not searched.
      NodeList children = topNode.getChildNodes();
      OptionDescriptor optiondesc;
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);

         if (child.getNodeName().equals("option")) {
            // With a width attribute the descriptor carries label, value and width. For example,
            // gui_label_id="x" value="2" width="80" gives the translated "x", 2 and 80. Without
            // width, the label is also passed through Util.getI18NNumber.
            if (child.getAttributes().getNamedItem("width") != null) {
               optiondesc =
                  new OptionDescriptor(xlate(getAttributeValue(child, "gui_label_id")), Integer
                     .valueOf(getAttributeValue(child, "value")), Integer.valueOf(getAttributeValue(
                     child, "width")));
            }
            else {
               // A label-less option keeps an empty string as its text, which is only allowed in
               // the branch without width; with width the label key is always translated.
               String optionLabel = "";
               if (child.getAttributes().getNamedItem("gui_label_id") != null)
                  optionLabel = Util.getI18NNumber(xlate(getAttributeValue(child, "gui_label_id")));
               optiondesc =
                  new OptionDescriptor(optionLabel, Integer.valueOf(getAttributeValue(child,
                     "value")));
            }
            optionsArray.add(optiondesc);
         }
      }
   }

   /**
    * Adds any adaptors that may be declared in the XML node to the component.
    * XML may contain get and/or set value adaptors for changing data
    * representations for the input and output data.
    * 
    * @param composite
    *           the composite being processed
    * @param topNode
    *           the XML node being parsed
    * @param control
    *           the composite to add adaptors to
    */
   private void addControlAdaptors(Composite composite, Node topNode, MCConfigComposite control) {
      // first check if an adaptor was added
      String getAdaptorClass = getAttributeValue(topNode, "get_value_adaptor");
      // Both attributes hold fully qualified class names that are loaded by reflection and created
      // through their no-argument constructor, so each adaptor class must provide one.
      String setAdaptorClass = getAttributeValue(topNode, "set_value_adaptor");
      // A load failure is only logged and the control is kept without that adaptor, so building
      // carries on.
      if (getAdaptorClass.length() > 0) {
         try {
            control.addControlGetValueAdaptor((IControlValueAdaptor) Class.forName(getAdaptorClass).newInstance());
         }
         catch (InstantiationException e) {
            log.error("Could not instanciate adaptor class " + getAdaptorClass, e);
         }
         catch (IllegalAccessException e) {
            log.error("Could not access adaptor class " + getAdaptorClass, e);
         }
         catch (ClassNotFoundException e) {
            log.error("Specified adaptor class not found - " + getAdaptorClass, e);
         }
      }
      if (setAdaptorClass.length() > 0) {
         try {
            // The set adaptor stored here is read back in addChangeListener to convert device
            // values before listeners are attached.
            control.addControlSetValueAdaptor((IControlValueAdaptor) Class.forName(setAdaptorClass).newInstance());
         }
         catch (InstantiationException e) {
            log.error("Could not instanciate adaptor class " + setAdaptorClass, e);
         }
         catch (IllegalAccessException e) {
            log.error("Could not access adaptor class " + setAdaptorClass, e);
         }
         catch (ClassNotFoundException e) {
            log.error("Specified adaptor class not found - " + setAdaptorClass, e);
         }
      }
   }

   /**
    * Add check box control as specified in XML node
    * 
    * @param composite
    *           the parent composite
    * @param topNode
    *           the XML node describing the check box to be added
    */
   private void addCheckboxControl(Composite composite, Node topNode) {
      // Builds a plain or updatable checkbox, attaches adaptors, and optionally makes it observe
      // another control named in the observer attribute.
      String guiID = getAttributeValue(topNode, "gui_id");
      String labelID = getAttributeValue(topNode, "gui_label_id");
      String outputVar = getAttributeValue(topNode, "output_var");
      String format = getAttributeValue(topNode, "format");
      String observer = getAttributeValue(topNode, "observer");
      // The widget's initial state needs exactly "true", while the stored default below ignores
      // case when mapping to "1" or "0".
      boolean defaultVal = Boolean.valueOf(getAttributeValue(topNode, "default").equals("true"));
      String defaultValue = getAttributeValue(topNode, "default");
      // An absent or unrecognised default maps to "0". So every checkbox records an entry in
      // defaultValues, and the length test below always passes.
      if (defaultValue.equalsIgnoreCase("true")) {
         defaultValue = "1";
      }
      else {
         defaultValue = "0";
      }
      if (defaultValue.length() > 0) {
         defaultValues.put(outputVar, defaultValue);
      }

      MCLabelledCheckBox control = null;
      // Only the updatable checkbox also records its "_E" entry of "0".
      if (topNode.getNodeName().equals("updtCheckbox")) {
         control =
            MCLabelledCheckBoxUpdatable.buildFromXML(composite, guiID, xlate(labelID), outputVar,
               defaultVal);
         if (defaultValue.length() > 0) {
            defaultValues.put(outputVar + "_E", "0");
         }
      }
      else {
         control =
            MCLabelledCheckBox.buildFromXML(composite, guiID, xlate(labelID), outputVar, defaultVal);
      }

      // add any adpator requested
      addControlAdaptors(composite, topNode, control);
      // The observed control is looked up in mcconfigControlMap, and controls are added there only
      // at the end of their own builder. So the observed control must come earlier in the XML
      // document order, or the lookup finds nothing.
      if (observer != null && observer.length() > 0) {
         MCConfigComposite observedControl = this.mcconfigControlMap.get(observer);
         // The checkbox itself is the listener, unlike spinners, which build a separate listener
         // class named by the event attribute.
         observedControl.addEventListener(control);
         // Called once right away so the checkbox matches the observed control's current state
         // without waiting for its first change.
         control.notify(observedControl);
      }
      // Three column widths are set, one each for the checkbox layout's parts.
      control.setControlWidths(new Integer[] { 240, 17, 32 });

      control.setGUIElementFormat(format);
      control.addToControlHashes(controlMap, mcconfigControlMap);
   }

   /**
    * Adds a spinner control what parameters defined by the passed XML node
    * 
    * @param composite
    *           the parent composite
    * @param topNode
    *           the XML node describing the spinner to add
    * @throws Exception
    *            any errors encountered
    */
   private void addSpinnerControl(Composite composite, Node topNode)
      throws Exception {
      // Builds an Integer-bounded spinner with an optional unit label, exclusion range, adaptors
      // and observer. spinner gives a plain widget; updtSpinner gives an updatable one with an
      // "_E" default.
      String guiID = getAttributeValue(topNode, "gui_id");
      String labelID = getAttributeValue(topNode, "gui_label_id");
      String outputVar = getAttributeValue(topNode, "output_var");
      String units = getAttributeValue(topNode, "units");
      // Units are a message key and are translated with a freshly fetched GUI resource; absent
      // units stay empty.
      if (units.length() > 0) {
         ResourceLocator messageResource = MessageResourceFactory.getGUIMessageResource();
         units = messageResource.getMessage(units);
      }
      String maxString = getAttributeValue(topNode, "max");
      String minString = getAttributeValue(topNode, "min");
      String defaultValue = getAttributeValue(topNode, "default");
      Integer max = null;
      // Missing bounds are passed as null and not 0, leaving the builder to decide what an
      // unbounded side means.
      if (maxString.length() > 0) {
         max = Integer.valueOf(maxString);
      }
      Integer min = null;
      if (minString.length() > 0) {
         min = Integer.valueOf(minString);
      }
      // Precision is required: an empty attribute makes Integer.valueOf throw
      // NumberFormatException, which aborts the build.
      int precision = Integer.valueOf(getAttributeValue(topNode, "precision"));
      String format = getAttributeValue(topNode, "format");
      String observer = getAttributeValue(topNode, "observer");
      String event = getAttributeValue(topNode, "event");
      if (defaultValue.length() > 0) {
         defaultValues.put(outputVar, defaultValue);
      }
      String alarm = getAttributeValue(topNode, "alarm");
      // Only the exact lowercase "true" turns the alarm flag on; "True" or an absent attribute
      // give false.
      boolean isAlarm = (alarm != null && alarm.length() > 0) && (alarm.equals("true")) ? true : false;
      Integer excludeMax = null;
      Integer excludeMin = null;
      String excludeMaxString = getAttributeValue(topNode, "excludeMax");
      String excludeMinString = getAttributeValue(topNode, "excludeMin");
      // getAttributeValue returns "" for an absent attribute and never null, so this test always
      // passes, and each bound is parsed only when present.
      if (excludeMinString != null && excludeMaxString != null) {
         if (excludeMaxString.length() > 0) {
            excludeMax = Integer.valueOf(excludeMaxString);
         }
         if (excludeMinString.length() > 0) {
            excludeMin = Integer.valueOf(excludeMinString);
         }
      }
      MCLabelledSpinnerWUnit control;
      if (topNode.getNodeName().equals("spinner")) {
         // The builder is chosen only by excludeMin. If excludeMax is given without excludeMin,
         // the exclusion is dropped; if excludeMin is given alone, excludeMax is passed as null.
         if (excludeMin == null) {
            control =
               MCLabelledSpinnerWUnit.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min, max,
                  precision, isAlarm);
         }
         else {
            control =
               MCLabelledSpinnerWUnit.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min, max,
                  excludeMin, excludeMax, precision, isAlarm);
         }
         control.setControlWidths(new Integer[] { 200, 60 });
      }
      else {
         if (excludeMin == null) {
            control =
               MCLabelledSpinnerWUnitUpdateable.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min,
                  max, precision, isAlarm);
         }
         else {
            control =
               MCLabelledSpinnerWUnitUpdateable.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min,
                  max, excludeMin, excludeMax, precision, isAlarm);
         }
         control.setControlWidths(new Integer[] { 200, 60 });
         if (defaultValue.length() > 0) {
            defaultValues.put(outputVar + "_E", "0");
         }
      }

      addControlAdaptors(composite, topNode, control);
      // The event attribute names a listener class with a constructor taking an MCConfigComposite.
      // It is created around this spinner, registered on the observed control, which must appear
      // earlier in the XML, and notified once so the spinner starts in sync.
      if (observer != null && observer.length() > 0) {
         MCConfigComposite observedControl = this.mcconfigControlMap.get(observer);
         EventListener eventListener =
            (EventListener) Class.forName(event).getConstructor(MCConfigComposite.class).newInstance(control);
         observedControl.addEventListener(eventListener);
         eventListener.notify(observedControl);
      }
     

      control.setGUIElementFormat(format);
      control.addToControlHashes(controlMap, mcconfigControlMap);
   }
   
   /**
    * Same flow as addSpinnerControl, but bounds and exclusions are parsed as Double, so attributes
    * such as max="2.5" work here while the Integer version would throw.
    */
   private void addSpinnerControlForBronco(Composite composite, Node topNode)
   throws Exception {
      String guiID = getAttributeValue(topNode, "gui_id");
      String labelID = getAttributeValue(topNode, "gui_label_id");
      String outputVar = getAttributeValue(topNode, "output_var");
      String units = getAttributeValue(topNode, "units");
      if (units.length() > 0) {
         ResourceLocator messageResource = MessageResourceFactory.getGUIMessageResource();
         units = messageResource.getMessage(units);
      }
      String maxString = getAttributeValue(topNode, "max");
      String minString = getAttributeValue(topNode, "min");
      String defaultValue = getAttributeValue(topNode, "default");
      Double max = null;
      if (maxString.length() > 0) {
         // Double.parseDouble throws NumberFormatException for non-numeric text, just as
         // Integer.valueOf does in the Integer variant.
         max = Double.parseDouble(maxString);
      }
      Double min = null;
      if (minString.length() > 0) {
         min = Double.parseDouble(minString);
      }
      int precision = Integer.valueOf(getAttributeValue(topNode, "precision"));
      String format = getAttributeValue(topNode, "format");
      String observer = getAttributeValue(topNode, "observer");
      String event = getAttributeValue(topNode, "event");
      if (defaultValue.length() > 0) {
         defaultValues.put(outputVar, defaultValue);
      }
      String alarm = getAttributeValue(topNode, "alarm");
      boolean isAlarm = (alarm != null && alarm.length() > 0) && (alarm.equals("true")) ? true : false;
      Double excludeMax = null;
      Double excludeMin = null;
      String excludeMaxString = getAttributeValue(topNode, "excludeMax");
      String excludeMinString = getAttributeValue(topNode, "excludeMin");
      if (excludeMinString != null && excludeMaxString != null) {
         if (excludeMaxString.length() > 0) {
            excludeMax = Double.parseDouble(excludeMaxString);
         }
         if (excludeMinString.length() > 0) {
            excludeMin = Double.parseDouble(excludeMinString);
         }
      }
      MCLabelledSpinnerWUnitForBronco control;
      // updtSpinner nodes reach the else branch and get the updatable widget together with the
      // "_E" default entry.
      if (topNode.getNodeName().equals("spinner")) {
         if (excludeMin == null) {
            control =
               MCLabelledSpinnerWUnitForBronco.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min, max,
                  precision, isAlarm);
         }
         else {
            control =
               MCLabelledSpinnerWUnitForBronco.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min, max,
                  excludeMin, excludeMax, precision, isAlarm);
         }
         control.setControlWidths(new Integer[] { 200, 60 });
      }
      else {
         if (excludeMin == null) {
            control =
               MCLabelledSpinnerWUnitUpdateableForBronco.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min,
                  max, precision, isAlarm);
         }
         else {
            control =
               MCLabelledSpinnerWUnitUpdateableForBronco.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min,
                  max, excludeMin, excludeMax, precision, isAlarm);
         }
         control.setControlWidths(new Integer[] { 200, 60 });
         if (defaultValue.length() > 0) {
            defaultValues.put(outputVar + "_E", "0");
         }
      }

      addControlAdaptors(composite, topNode, control);
      // The observer must already be registered, so it must appear earlier in the XML; the event
      // class is created reflectively around this control and notified at once.
      if (observer != null && observer.length() > 0) {
         MCConfigComposite observedControl = this.mcconfigControlMap.get(observer);
         EventListener eventListener =
            (EventListener) Class.forName(event).getConstructor(MCConfigComposite.class).newInstance(control);
         observedControl.addEventListener(eventListener);
         eventListener.notify(observedControl);
      }
     

      control.setGUIElementFormat(format);
      control.addToControlHashes(controlMap, mcconfigControlMap);
   }

   /**
    * Adds an alarm spinner control what parameters defined by the passed XML
    * node
    * 
    * @param composite
    *           the parent composite
    * @param topNode
    *           the XML node describing the spinner to add
    * @throws Exception
    *            any errors encountered
    */
   private void addAlarmSpinnerControl(Composite composite, Node topNode)
      throws Exception {
      // Builds an alarm spinner with the same attributes as the Integer spinner. The builder
      // without exclusions is not given the alarm flag; the one with exclusions is.
      String guiID = getAttributeValue(topNode, "gui_id");
      String labelID = getAttributeValue(topNode, "gui_label_id");
      String outputVar = getAttributeValue(topNode, "output_var");
      String units = getAttributeValue(topNode, "units");
      if (units.length() > 0) {
         ResourceLocator messageResource = MessageResourceFactory.getGUIMessageResource();
         units = messageResource.getMessage(units);
      }
      String maxString = getAttributeValue(topNode, "max");
      String minString = getAttributeValue(topNode, "min");
      String defaultValue = getAttributeValue(topNode, "default");
      Integer max = null;
      if (maxString.length() > 0) {
         max = Integer.valueOf(maxString);
      }
      Integer min = null;
      if (minString.length() > 0) {
         min = Integer.valueOf(minString);
      }
      int precision = Integer.valueOf(getAttributeValue(topNode, "precision"));
      String format = getAttributeValue(topNode, "format");
      String observer = getAttributeValue(topNode, "observer");
      String event = getAttributeValue(topNode, "event");
      // The default is recorded before the widget exists, so a builder failure after this point
      // still leaves the entry in defaultValues.
      if (defaultValue.length() > 0) {
         defaultValues.put(outputVar, defaultValue);
      }
      String alarm = getAttributeValue(topNode, "alarm");
      boolean isAlarm = (alarm != null && alarm.length() > 0) && (alarm.equals("true")) ? true : false;
      Integer excludeMax = null;
      Integer excludeMin = null;
      String excludeMaxString = getAttributeValue(topNode, "excludeMax");
      String excludeMinString = getAttributeValue(topNode, "excludeMin");
      if (excludeMinString != null && excludeMaxString != null) {
         if (excludeMaxString.length() > 0) {
            excludeMax = Integer.valueOf(excludeMaxString);
         }
         if (excludeMinString.length() > 0) {
            excludeMin = Integer.valueOf(excludeMinString);
         }
      }
      MCLabelledAlarmSpinnerWUnit control;
      // addXMLNodes sends only alarmSpinner nodes here, so this first branch is the one taken and
      // no "_E" default is recorded.
      if (topNode.getNodeName().equals("alarmSpinner")) {
         if (excludeMin == null) {
            control =
               MCLabelledAlarmSpinnerWUnit.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min, max,
                  precision);
         }
         else {
            control =
               MCLabelledAlarmSpinnerWUnit.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min, max,
                  excludeMin, excludeMax, precision, isAlarm);
         }
         control.setControlWidths(new Integer[] { 200, 60 });
      }
      else {
         if (excludeMin == null) {
            control =
               MCLabelledAlarmSpinnerWUnit.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min, max,
                  precision);
         }
         else {
            control =
               MCLabelledAlarmSpinnerWUnit.buildFromXML(composite, guiID, xlate(labelID), units, outputVar, min, max,
                  excludeMin, excludeMax, precision, isAlarm);
         }
         control.setControlWidths(new Integer[] { 200, 60 });
         if (defaultValue.length() > 0) {
            defaultValues.put(outputVar + "_E", "0");
         }
      }
      addControlAdaptors(composite, topNode, control);
      // Observer wiring works as in the other spinners: the event class wraps this control and is
      // registered on the earlier-built observed control.
      if (observer != null && observer.length() > 0) {
         MCConfigComposite observedControl = this.mcconfigControlMap.get(observer);
         EventListener eventListener =
            (EventListener) Class.forName(event).getConstructor(MCConfigComposite.class).newInstance(control);
         observedControl.addEventListener(eventListener);
         eventListener.notify(observedControl);
      }

      control.setGUIElementFormat(format);
      control.addToControlHashes(controlMap, mcconfigControlMap);
   }

   /**
    * Adds a lable list control
    * 
    * @param composite
    *           the parent composite
    * @param topNode
    *           the XML node describing the label list to be added
    */
   private void addLabelList(Composite composite, Node topNode) {
      // Collects the translated text of every direct label child in document order; the list
      // element's own attributes other than format are ignored.
      ArrayList<String> labels = new ArrayList<String>();
      NodeList children = topNode.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);
         if (child.getNodeName().equals("label")) {
            labels.add(xlate(getAttributeValue(child, "gui_label_id")));
         }
      }
      String format = getAttributeValue(topNode, "format");
      LabelList control = null;

      if (topNode.getNodeName().equals("labelList")) {
         // A label list has no gui_id or output variable, so it takes no value in setNVPValues
         // unless its own output says so.
         control = LabelList.buildFromXML(composite, labels.toArray(new String[0]));
      }
      control.setGUIElementFormat(format);
      control.addToControlHashes(controlMap, mcconfigControlMap);
   }

   /**
    * Add a time zone message widget to the composite.
    * 
    * @param composite
    * @param topNode
    */
   private void addTimeZone(Composite composite, Node topNode) {
      // Builds a time zone widget; its gui_label_id is translated and its default is recorded
      // before the widget is created.
      ArrayList<OptionDescriptor> options = new ArrayList<OptionDescriptor>();
      String guiID = getAttributeValue(topNode, "gui_id");
      String labelID = getAttributeValue(topNode, "gui_label_id");
      String outputVar = getAttributeValue(topNode, "output_var");
      String format = getAttributeValue(topNode, "format");
      String defaultValue = getAttributeValue(topNode, "default");
      MCLabelledTimeZone control = null;
      if (defaultValue.length() > 0) {
         defaultValues.put(outputVar, defaultValue);
      }
      // Adaptors, format and registration happen only inside this branch, so a node with another
      // name would add nothing.
      if (topNode.getNodeName().equals("timezone")) {
         control = MCLabelledTimeZone.buildFromXML(composite, guiID, xlate(labelID), outputVar);
         addControlAdaptors(composite, topNode, control);
         control.setGUIElementFormat(format);
         control.addToControlHashes(controlMap, mcconfigControlMap);
      }
   }

   /**
    * Adds a drop down control to the composite.
    * 
    * @param composite
    *           the parent composite
    * @param topNode
    *           the xml node that defines the drop down being added
    */
   private void addDropDown(Composite composite, Node topNode) {
      // Option children become the list entries in document order; see getNodeOptionDescriptors
      // for how each label and value is formed.
      ArrayList<OptionDescriptor> options = new ArrayList<OptionDescriptor>();
      getNodeOptionDescriptors(topNode, options);

      String guiID = getAttributeValue(topNode, "gui_id");
      String labelID = getAttributeValue(topNode, "gui_label_id");
      String outputVar = getAttributeValue(topNode, "output_var");
      String format = getAttributeValue(topNode, "format");
      String defaultValue = getAttributeValue(topNode, "default");
      // Unlike the spinners, drop-down units are passed as raw attribute text without translation.
      String units = getAttributeValue(topNode, "units");

      MCLabelledDropDown control = null;
      // Both drop-down variants record their default; only the updatable one adds the "_E" entry
      // of "0".
      if (defaultValue.length() > 0) {
         defaultValues.put(outputVar, defaultValue);
      }
      if (topNode.getNodeName().equals("dropDown")) {
         control =
            MCLabelledDropDown.buildFromXML(composite, guiID, xlate(labelID),
               units, options.toArray(new OptionDescriptor[0]), outputVar);
      }
      else if (topNode.getNodeName().equals("updtDropDown")) {
         control =
            MCLabelledDropDownUpdatable.buildFromXML(composite, guiID, xlate(labelID), units,
               options.toArray(new OptionDescriptor[0]), outputVar);
         if (defaultValue.length() > 0) {
            defaultValues.put(outputVar + "_E", "0");
         }
      }
      // Adaptors are attached after the control exists and before registration, so setNVPValues
      // sees any set adaptor.
      addControlAdaptors(composite, topNode, control);

      control.setGUIElementFormat(format);
      control.addToControlHashes(controlMap, mcconfigControlMap);
   }

   /**
    * 
    * This is a convenience method that just handles the looking up of a
    * specified attribute value contained in an XML element.
    * 
    * @param node
    *           the XML element to examine
    * @param attributeName
    *           the attribute value to retrieve
    * @return the String representation of the specified attribute for the
    *         specified node or an empty string if the attribute does not exist
    */
   private String getAttributeValue(Node node, String attributeName) {
      // An empty string, not null, marks an absent attribute, so callers test length() and never
      // null.
      String result = "";
      NamedNodeMap attributes = node.getAttributes();
      // Only element nodes have attributes in DOM; text and comment nodes return null here and so
      // yield "".
      if (attributes != null) {
         Node attribute = attributes.getNamedItem(attributeName);
         if (attribute != null) {
            result = attribute.getNodeValue();
         }
      }
      return result;
   }

   /**
    * Add a tab to the tabFolder UI element. This allows organizing sets of controls
    * into multiple tabbed panes.
    * 
    * @param node
    *           of the tab to add
    */
   private void addTab(Node node) {
      // The tab is added to the most recent tabFolder; its label comes from gui_label_id through
      // xlate.
      CTabItem tab = new CTabItem(tabFolder, SWT.NONE);
      tab.setText(xlate(getAttributeValue(node, "gui_label_id")));
      Composite composite = new Composite(tabFolder, SWT.NONE);
      GridLayout gridLayout = new GridLayout();
      // Zero vertical spacing packs the tab's rows of controls together.
      gridLayout.verticalSpacing = 0;
      composite.setLayout(gridLayout);
      tab.setControl(composite);
      // Child controls of this tab are created in this composite until addXMLNodes restores parent
      // after the tab's subtree.
      parent = composite;
   }

   /**
    * Add a tab folder UI component to the parent.
    * 
    * @param node
    */
   private void addTabFolder(Node node) {
      // Each tabfolder element replaces the field, so after a nested folder finishes, later tabs
      // of the outer folder would attach to the inner one.
      tabFolder = new CTabFolder(parent, SWT.NONE);
      // The folder is left-aligned and fills vertically, grabbing extra horizontal space but not
      // vertical.
      GridData gridData = new GridData(SWT.BEGINNING, SWT.FILL, true, false);
      tabFolder.setLayoutData(gridData);
   }

   /**
    * Add a group element to the currently active tab
    * 
    * @param node
    *           the XML node of type group
    */
   private void addGroup(Node node) {
      // A group becomes the container for its child elements until addXMLNodes restores parent.
      Group group = new Group(parent, SWT.NONE);
      GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
      // Fixed width hint of 450 pixels so all groups are laid out at the same width whatever their
      // content.
      gridData.widthHint = 450;
      group.setLayoutData(gridData);
      group.setText(xlate(getAttributeValue(node, "gui_label_id")));
      GridLayout gridLayout = new GridLayout();
      group.setLayout(gridLayout);
      parent = group;
   }

   /**
    * Adds a generic composite UI component to the current tab.
    * 
    * @param topNode
    *           the XML node of type composite
    */
   private void addComposite(Node topNode) {
      // A plain composite with a default single-column grid layout, used to nest controls without
      // a border or title.
      Composite composite = new Composite(parent, SWT.NONE);
      GridLayout gridLayout = new GridLayout();
      composite.setLayout(gridLayout);
      parent = composite;
   }

   /**
    * This method provides access to the current ControlHashMap
    * 
    * @return the current control map for this ConfigBuilder instance
    */
   public ControlHashMap getControlMap() {
      // Returns the live map and not a copy.
      return controlMap;
   }

   /**
    * @return the mcconfigControlMap
    */
   public HashMap<String, MCConfigComposite> getMcconfigControlMap() {
      return mcconfigControlMap;
   }

   /**
    * Falls back to the key itself when no message exists for it, so an untranslated key shows as
    * raw text instead of failing the build.
    */
   private String xlate(String stringID) {
      try {
         return guiMessageResource.getMessage(stringID);
      }
      catch (MissingResourceException e) {
         return stringID;
      }
   }

   public HashMap<String, String> getNVPValues() {
      // Merges each control's output into one map. If two controls write the same key, the later
      // one in HashMap iteration order wins, and that order is not fixed.
      HashMap<String, String> result = new HashMap<String, String>();
      for (MCConfigComposite c : mcconfigControlMap.values()) {
         result.putAll(c.getNVPOutput());
         log.debug("--control:" + c.toString() + " written as:" + c.getNVPOutput().toString());
      }
      return result;
   }

   public HashMap<String, String> setNVPValues(Map<String, String> valuesMap) {
      // Starts as a copy of every supplied value; each key consumed by a control is removed, so
      // what remains are the values no control uses, and the caller gets those back.
      HashMap<String, String> hiddenValues = new HashMap<String, String>(valuesMap);
      // Gas prefixes whose disable variables are forced on when the device values leave them out.
      String[] gases = { "SO2", "CO2", "NH3", "VOC", "IRLEL", "CL2", "HCN", "H2", "NO2", "NO", "COH" };
      // create a List<String> to hold the array of elements
      List<String> slot5gases = new ArrayList<String>();
      slot5gases.addAll(Arrays.asList(gases));

      for (MCConfigComposite control : mcconfigControlMap.values()) {
         // Each control is reset before new values arrive so that values from an earlier load do
         // not linger.
         control.reset();
         // The keys of the control's current output decide which incoming values belong to it.
         HashMap<String, String> output = control.getNVPOutput();

         for (String nvpKey : output.keySet()) {
            if (valuesMap.containsKey(nvpKey)) {
               String value = valuesMap.get(nvpKey);
               // A key ending in "_E" switches updatability, with only "1" meaning true; the
               // control must implement IMCUpdatable or the cast fails.
               if (nvpKey.endsWith("_E")) {
                  ((IMCUpdatable) control).setControlUpdatable(value.equals("1") ? true : false);
                  ((IMCUpdatable) control).addCheckBoxChangeListener(new CheckBoxSelectionChangeListener(value));
               }
               else {
                  log.debug("++ guiNVPVariable:" + nvpKey + " set to:" + value);
                  // A normal key sets the control's value, and a change listener is attached that
                  // remembers this value as the original.
                  control.setModifiedNVPValue(value);
                  addChangeListener(control, value);
               }
               hiddenValues.remove(nvpKey);
            }
            else {
               // Slot 5 gases missing from the values get their disable variable set
               if (nvpKey.contains("_Disable") && slot5gases.contains(nvpKey.split("_")[0])) {
                  control.setModifiedNVPValue("1");
                  addChangeListener(control, "1");
               }
            }
         }
      }
      // Returned map holds the supplied entries no control consumed.
      return hiddenValues;
   }

   private void addChangeListener(MCConfigComposite control, String originalValue) {
      // The original value is first converted by the control's set adaptor, if it has one, so
      // listeners compare against the converted value.
      IControlValueAdaptor valueSetAdaptor = control.getValueSetAdaptor();
      if (valueSetAdaptor != null) {
         originalValue = valueSetAdaptor.convertValue(originalValue);
      }

      // The checks are independent ifs and not else-ifs, so a control matching several types gets
      // a listener from each matching branch.
      if (control instanceof MCLabelledRadio) {
         // The updatable inline radio drops its existing change listener before the new one is
         // added.
         if (control instanceof MCLabelledRadioInlineUpdatable) {
            ((MCLabelledRadioInlineUpdatable) control).removeChangeListener();
         }
         control.addChangeListener(new RadioButtonSelectionChangeListener(originalValue));
      }
      if (control instanceof MCLabelledDropDown) {
         control.addChangeListener(new DropDownSelectionChangeListener(originalValue));
      }
      // Spinners and text boxes take the original value through a focus listener, while radios,
      // drop-downs and checkboxes use selection change listeners.
      if (control instanceof MCLabelledSpinnerWUnit) {
         ((MCLabelledSpinnerWUnit) control).addFocusListener(originalValue);
      }
      if (control instanceof MCLabelledSpinnerWUnitForBronco) {
         ((MCLabelledSpinnerWUnitForBronco) control).addFocusListener(originalValue);
      }
      if (control instanceof DeviceConfigLabelledTextBox) {
         ((DeviceConfigLabelledTextBox) control).addFocusListener(originalValue);
      }
      if (control instanceof DeviceConfigLabelledNumTextBox) {
         ((DeviceConfigLabelledNumTextBox) control).addFocusListener(originalValue);
      }
      if (control instanceof MCLabelledCheckBox) {
         control.addChangeListener(new CheckBoxSelectionChangeListener(originalValue));
      }
      if (control instanceof MCLabelledAlarmSpinnerWUnit) {
         ((MCLabelledAlarmSpinnerWUnit) control).addFocusListener(originalValue);
      }
   }

}
