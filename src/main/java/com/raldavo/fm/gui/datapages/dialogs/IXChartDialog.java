/*
 * Builds a resizable SWT window that charts gas readings over time with JFreeChart and can export
 * the charts to a PDF. The data are an array of time strings plus a map from gas name to named
 * series of reading strings, either passed in or read from a table model's content provider; index
 * i of every series pairs with times[i]. open builds the widgets through createContents, centres
 * the shell on its parent and blocks in an event loop until the shell closes. One chart is made
 * per gas and shown twice: once in a three-column grid of all charts, and once alone on a stack
 * page picked from a combo.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;
import com.itextpdf.awt.DefaultFontMapper;
import com.itextpdf.awt.FontMapper;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;

public class IXChartDialog {
	
	Logger log = Logger.getLogger("IXChartDialog");
	
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	private static final ResourceLocator databaseMsgResource = MessageResourceFactory.getDatabaseMessageResource();
	
	/**
	 * selectShell is created only in createContents, so it must be built before any layout or
	 * positioning touches it.
	 */
	protected Shell parent, selectShell;

	/**
	 * Holds one time string per row; index i gives the timestamp for reading i in every series,
	 * and times[0] also supplies the date in the title.
	 */
	private String[] times;
	/**
	 * Keyed by gas name; each value maps a series name such as "CO reading" to one reading string
	 * per row.
	 */
	private Map<String, Map<String, String[]>> nameAndValues;
	private String deviceType;
	private String sn;
	
	/**
	 * charts, composites and combinedComposites are filled in step by one shared index, so slot i
	 * of each belongs to the same gas and to combo entry i.
	 */
	private JFreeChart[] charts;
	private Composite[] composites;
	
	//for multiple charts combined in one pdf file output
	private Composite[] combinedComposites;
	
	public IXChartDialog(Shell parent, String[] times, Map<String, Map<String, String[]>> values,
			String deviceType, String sn){
		
		this.parent = parent;
		this.times = times;
		this.nameAndValues = values;
		this.deviceType = deviceType;
		this.sn = sn;
		
	}

	/**
	 * Constructor that reads the data to be graphed from the contentProvider of the model.
	 * @param parent Shell parent
	 * @param model DatabaseTableModel which contains the contentProvider to be graphed
	 * @param deviceType String the device type shown in the title
	 * @param sn String the serial number shown in the title
	 */
	public IXChartDialog(Shell parent, DatabaseTableModel model, String deviceType, String sn){
		
		this.parent = parent;		
		this.times = getTimes(model);
		this.nameAndValues = getMap(model);
		this.deviceType = deviceType;
		this.sn = sn;
	}

	/**
	 * Reads the gas type of channels 1 to 6 from row 0 only and skips channels whose type is
	 * empty. Each kept channel gets a reading series, and CO, H2S and SO2 also get TWA and STEL
	 * series. For example, an "H2S" channel yields the series "H2S reading", "H2S TWA reading" and
	 * "H2S STEL reading". Two channels with the same gas type share one key, so the later channel
	 * replaces the earlier one.
	 */
	private Map<String, Map<String, String[]>> getMap(DatabaseTableModel model){
		DatabaseContentProvider contentProvider = model.getContentProvider();
		ArrayList<String> toxicGasType = new ArrayList<String>();
		toxicGasType.add("CO");
		toxicGasType.add("H2S");
		toxicGasType.add("SO2");
		
		HashMap<String, Map<String, String[]>> hashMap = new HashMap<String, Map<String, String[]>>();
		for(int i = 0; i < 6; ++i){
			String gasType = contentProvider.getContentAt("Channel" + (i + 1) + "GasType", 0);
			if(gasType.length() > 0){
				HashMap<String, String[]> seriesAndValues = new HashMap<String, String[]>();
				seriesAndValues.put(gasType + " reading", getValuesForColumn(contentProvider, "Channel" + (i + 1) + "GasReading"));
				if(toxicGasType.contains(gasType)){
					seriesAndValues.put(gasType + " TWA reading", getValuesForColumn(contentProvider, "Channel" + (i + 1) + "TWAReading"));					
					seriesAndValues.put(gasType + " STEL reading", getValuesForColumn(contentProvider, "Channel" + (i + 1) + "STELReading"));
				}
				hashMap.put(gasType, seriesAndValues);
			}
			
		}
		
		return hashMap;
	}
	
	/**
	 * Copies one column for at most the first 50000 rows, the same cap getTimes uses, so each
	 * series lines up with the times array row for row.
	 */
	private String[] getValuesForColumn(DatabaseContentProvider contentProvider, String columnName){
		int rowCount = contentProvider.getRowCount();			
		rowCount = rowCount > 50000? 50000 : rowCount;
		
		String[] value = new String[rowCount];
		for(int i = 0; i< value.length; i++){
			value[i] = contentProvider.getContentAt(columnName, i);
		}		
		return value;
	}	
	
	/**
	 * These strings are later parsed by Util.parseDateString; a row whose time fails to parse is
	 * logged and left out of the chart.
	 */
	private String[] getTimes(DatabaseTableModel model){
		
				
		DatabaseContentProvider contentProvider = model.getContentProvider();
		
		int rowCount = contentProvider.getRowCount();
		rowCount = rowCount > 50000? 50000 : rowCount;
			
		String[] times = new String[rowCount];

		for(int i = 0; i< rowCount; i++){
			times[i] = contentProvider.getContentAt("LogTime", i);
		}
		return times;
	}

	
	/**
	 * Open the chart dialog and run its event loop until it is closed.
	 */
	public void open(){
		
		// The widgets must exist before layout runs and before the bounds are read for centring.
		createContents();
		selectShell.layout();
		
		// Center this dialog over its parent
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = selectShell.getBounds();
		// With a 1000-wide parent at x 100 and an 800-wide dialog, x = (1000 - 800) / 2 + 100 =
		// 200.
		int locationX = ( (parentSize.width - mySize.width) / 2) + parentSize.x;
		int locationY = ( (parentSize.height - mySize.height) / 2) + parentSize.y;
				
		selectShell.setLocation(new Point(locationX, locationY));

		// Open this dialog
		selectShell.open();
		
		// Main event loop
	    while (!selectShell.isDisposed()) {
	      Display display = selectShell.getDisplay();
	      // Dispatches pending events and sleeps when none are waiting; the loop ends only when
	      // the shell is disposed, so open returns only after the dialog closes.
	      if (!display.readAndDispatch()) {
	        display.sleep();
	      }
	    }
		
	}
	
	protected void createContents() {
		
		// The date is the part of times[0] before the first space, so times needs at least one
		// entry.
		String title = deviceType + ": " + sn + " (" + times[0].split(" ")[0] + ")";
		
		selectShell = new Shell(parent, SWT.SHELL_TRIM | SWT.BORDER);
		selectShell.setLayout(new GridLayout());
		selectShell.setText(title);
		
		final Button button = new Button(selectShell, SWT.NONE);
		button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
		Composite composite = new Composite(selectShell, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		composite.setLayout(gridLayout2);
		
		
		
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("Select Gas:");

		final Combo combo = new Combo(composite, SWT.READ_ONLY);
		
		final Composite parentComp = new Composite(selectShell, SWT.NONE);
		parentComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Shows one child at a time: first the grid of all charts, then whichever single chart is
		// picked in the combo.
		final StackLayout stackLayout = new StackLayout();
		parentComp.setLayout(stackLayout);
		
		Composite chartComp = new Composite(parentComp, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		chartComp.setLayout(gridLayout);
		chartComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		charts = new JFreeChart[nameAndValues.size()];
		composites = new Composite[nameAndValues.size()];
		combinedComposites = new Composite[nameAndValues.size()];
		
		int index = 0;
		// Combo entries and array slots are added in the same keySet order, so combo selection
		// index i selects charts[i] and composites[i].
		for(String gasName : nameAndValues.keySet()){
			
			
			combo.add(gasName);
			
			Map<String, String[]> series = nameAndValues.get(gasName);
			TimeSeriesCollection dataset = new TimeSeriesCollection();
			
			// Ends up holding the decimal count of the last non-null reading handled for this gas,
			// and that single count sets the axis format for the whole chart.
			int precision = 0;
			for(String gasReadingName: series.keySet()){
				
				TimeSeries pop = new TimeSeries(gasReadingName, Second.class);
				String[] readings = series.get(gasReadingName);
				for(int i = 0; i< readings.length; i++){
					try{
						if(readings[i] != null){
							
							// Counts the digits after the last dot: "12.35" has its dot at 2 and
							// length 5, giving 5 - 2 - 1 = 2. No dot, or a dot at position 0,
							// gives 0.
							precision = readings[i].lastIndexOf(".");

							if(precision <= 0){
								precision = 0;
							}else{
								precision = readings[i].length() - precision - 1;
							}

							Double valueOf = Double.valueOf(readings[i]);
							// Times are truncated to whole seconds, and addOrUpdate replaces the
							// value when two rows fall in the same second. A non-numeric reading
							// or an unparsable time is logged and skipped, which leaves a gap
							// instead of ending the chart.
							pop.addOrUpdate(new Second(Util.parseDateString(times[i])), valueOf);
						}						
					}catch(NumberFormatException e){
				    	log.error("Error: ", e);
					}catch(ParseException e){
				    	log.error("Error: ", e);
					}
				}
				dataset.addSeries(pop);
			}
			
			charts[index] = ChartFactory.createTimeSeriesChart(title, dialogMsgResource.getMessage("Time"), 
					databaseMsgResource.getMessage("Readings"), dataset, true, true, false);
			
			XYPlot plot = (XYPlot) charts[index].getPlot();
			NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
			
			// Precision 2 builds the pattern "#0.00", so axis ticks show two decimals; with 0, the
			// chart keeps its default tick format.
			if(precision > 0){					
				StringBuffer buffer = new StringBuffer();
				buffer.append("#0.");
				
				for(int i = 0; i<precision; ++i){
					buffer.append("0");
				}
				
				NumberFormat formatter = new DecimalFormat(buffer.toString());
				rangeAxis.setNumberFormatOverride(formatter);
			}
			
			// This copy goes into the three-column grid used for the combined PDF, and the copy
			// below goes into the stack for single viewing; both draw the same JFreeChart object.
			combinedComposites[index] = new ChartComposite(chartComp, SWT.NONE, charts[index], 8, 6,
					40, 30, 800, 600,
                    true,   // use buffer
                    false,  // properties
                    true,   // save
                    false,  // print
                    true,   // zoom
                    true);  // tooltips
			
			combinedComposites[index].setLayoutData(new GridData(GridData.FILL_BOTH));
			combinedComposites[index].pack();

			composites[index] = new ChartComposite(parentComp, SWT.NONE, charts[index], 8, 6,
					40, 30, 800, 600,
                    true,   // use buffer
                    false,  // properties
                    true,   // save
                    false,  // print
                    true,   // zoom
                    true);  // tooltips
			
			composites[index].setLayoutData(new GridData(GridData.FILL_BOTH));
			composites[index].pack();
			index++;
			
			// The combined grid stays on top until the combo is used; setting it inside the loop
			// repeats the same value each time.
			stackLayout.topControl = chartComp;
			parentComp.pack();
		}
		
		
		
		//show the chart of the selected gas
		combo.addSelectionListener(new SelectionAdapter(){
			
			public void widgetSelected(SelectionEvent arg0) {
				// Raises the chosen gas's single-chart view and lays out again so it fills the
				// stack area.
				stackLayout.topControl = composites[combo.getSelectionIndex()];
				parentComp.redraw();
				parentComp.layout();
				selectShell.layout();
			}			
			
		});

		button.setText("Open in PDF");
		button.addSelectionListener(new SelectionAdapter(){

			public void widgetSelected(SelectionEvent arg0) {
				try {
					// The PDF page takes the current laid-out size of the chart area.
					Point size = parentComp.getSize();					
					File tempFile = File.createTempFile("chart", ".pdf");

					// With no gas picked yet, every chart is written at its place in the grid;
					// once one is chosen, only that chart is written.
					if(combo.getText().length() == 0){
						saveChartAsPDF(tempFile, size, charts, combinedComposites, new DefaultFontMapper());
					}else{
						saveChartAsPDF(tempFile, size, charts[combo.getSelectionIndex()], composites[combo.getSelectionIndex()], new DefaultFontMapper());
					}
					
					// Opens the PDF with the viewer the desktop associates with the file type.
					Program.launch(tempFile.getPath());
				} catch (IOException e) {
			    	log.error("Error: ", e);
				}
				                
			
			}
	
		});
		
		
	}
	
	
	/**
	 * Draws each chart into a PDF template sized to its composite and places it where the
	 * composite sits; charts[i] pairs with comps[i], and comps sets the count. SWT measures y down
	 * from the top while PDF measures up from the bottom, so y becomes page height minus widget
	 * height minus widget top. For example, a 300-high chart at top 0 on a 600 page lands at 300,
	 * the upper half. A DocumentException is logged, and the document and stream are closed either
	 * way.
	 */
	private void saveChartAsPDF(File file, Point size, JFreeChart[] charts, Composite[] comps, FontMapper mapper)
			throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		com.itextpdf.text.Rectangle pagesize = new com.itextpdf.text.Rectangle(
				size.x, size.y);

		Document document = new Document(pagesize,
				50, 50, 50, 50);
		try {
			PdfWriter writer = PdfWriter.getInstance(document, out);
			document.addAuthor("Sample Instruments");
			document.addSubject("Chart");
			document.open();
	        
			PdfContentByte cb = writer.getDirectContent();
			
			for(int i = 0; i< comps.length; ++i){
						
				Point compSize = comps[i].getSize();
		        PdfTemplate tp = cb.createTemplate(compSize.x, compSize.y);
		        
		        Graphics2D g2 = tp.createGraphics(compSize.x, compSize.y, mapper);
		        
		        Point location = comps[i].getLocation();
		        Rectangle2D r2D = new Rectangle2D.Double(0, 0, compSize.x, compSize.y);
		        charts[i].draw(g2, r2D);
		        g2.dispose();
		        
		        cb.addTemplate(tp, location.x, size.y - compSize.y - location.y);		        
			}	        	
			
		
		} catch (DocumentException e) {
			log.error("Error: ", e);		
		} finally {
			document.close();
			out.close();
		}
	}		
	
	/**
	 * Wraps one chart and its composite in one-element arrays so a single export path serves both
	 * cases.
	 */
	private void saveChartAsPDF(File file, Point size, JFreeChart chart, Composite comp, FontMapper mapper)
			throws IOException {
		saveChartAsPDF(file, size, new JFreeChart[]{chart}, new Composite[]{comp}, mapper);
	}

}
