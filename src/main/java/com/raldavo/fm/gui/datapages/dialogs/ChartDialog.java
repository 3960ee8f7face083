/*
 * Shows a child SWT shell holding a JFreeChart time-series chart, with one series per map entry.
 * Each entry's string values line up by index with the shared times array. The constructor only
 * stores the data. open builds the shell through createContents and then runs the event loop until
 * the shell is disposed, so open blocks its caller until the window is closed. Values that are
 * null, negative or unparsable, or whose timestamp fails to parse, are left out.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.text.ParseException;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.experimental.chart.swt.ChartComposite;

public class ChartDialog
{
    private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
    private static final ResourceLocator databaseMsgResource = MessageResourceFactory.getDatabaseMessageResource();
    protected Shell parent;
    protected Shell selectShell;
    private String[] times;
    /**
     * Maps each series name to its values, indexed in step with times, so times must be at least
     * as long as every values array.
     */
    private Map<String, String[]> nameAndValues;
    private String deviceType;
    private String sn;

    public ChartDialog(final Shell parent, final String[] times, final Map<String, String[]> values,
            final String deviceType, final String sn)
    {
        this.parent = parent;
        this.times = times;
        this.nameAndValues = values;
        this.deviceType = deviceType;
        this.sn = sn;
    }

    public void open()
    {
        createContents();
        selectShell.open();
        selectShell.layout();
        // SWT event loop: it sleeps while no events are pending and exits only once the shell is
        // disposed.
        while (!selectShell.isDisposed())
        {
            final Display display = selectShell.getDisplay();
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }
    }

    protected void createContents()
    {
        // The title date is the first timestamp's text before its first space, or empty when times
        // holds no entry.
        final String title = deviceType + ": " + sn + " (" + (times.length > 0 ? times[0].split(" ")[0] : "") + ")";
        selectShell = new Shell(parent, SWT.SHELL_TRIM | SWT.BORDER);
        selectShell.setLayout(new GridLayout());
        selectShell.setText(title);

        final TimeSeriesCollection dataset = new TimeSeriesCollection();
        for (final String seriesName : nameAndValues.keySet())
        {
            // With a Second period, readings that fall in the same second share one point, and
            // addOrUpdate keeps whichever was added last.
            final TimeSeries pop = new TimeSeries(seriesName, Second.class);
            final String[] values = nameAndValues.get(seriesName);
            for (int i = 0; i < values.length; i++)
            {
                try {
                    if (values[i] != null) {
                        Double valueOf = Double.valueOf(values[i]);
                        // Negative readings are skipped rather than plotted, so -1.0 produces no
                        // point.
                        if (valueOf < 0)
                            continue;
                        pop.addOrUpdate(new Second(Util.parseDateString(times[i])), valueOf);
                    }

                }
                catch (final NumberFormatException e)
                {
                    // Parse failures are only printed, so a bad entry drops just that point and
                    // the loop goes on to the next index.
                    e.printStackTrace();
                }
                catch (final ParseException e)
                {
                    e.printStackTrace();
                }

            }
            dataset.addSeries(pop);
        }
        // The legend and tooltips are on and URLs are off, and the value axis is labelled with the
        // localized Readings text.
        final JFreeChart chart = ChartFactory.createTimeSeriesChart(title, dialogMsgResource.getMessage("Time"),
                databaseMsgResource.getMessage("Readings"), dataset, true, true, false);

        final ChartComposite composite = new ChartComposite(selectShell, SWT.NONE, chart, true, false, false, false, true);
        // FILL_BOTH makes the chart grow with the shell when it is resized.
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
    }


 
}
