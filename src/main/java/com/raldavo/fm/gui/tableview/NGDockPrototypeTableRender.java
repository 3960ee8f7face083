/*
 * Draws table cells as text in Tahoma at a settable size and paints known connection status texts
 * in bold colours: red for not connected, obsolete and incorrect password, green for connected,
 * yellow for limited connectivity. The texts matched are those the database message resource
 * returns, so matching follows its strings. The font is applied to the GC before each draw or
 * measurement and reset afterwards. Any colour or style change is undone once the cell is drawn,
 * because one renderer instance draws many cells.
 */
package com.raldavo.fm.gui.tableview;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTableModel;
import de.kupzog.ktable.SWTX;
import de.kupzog.ktable.renderers.TextCellRenderer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class NGDockPrototypeTableRender extends TextCellRenderer {
	
	/**
	 * Stays 0 until setFontSize is called, which the table model does from setFontScale.
	 */
	protected int fontSize;
	
	/** The message resource for the database tab. */
	private static ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
	 
	public NGDockPrototypeTableRender(int style){
		super(style);
	}

	public void drawCell(GC gc, Rectangle rect, int col, int row,
			Object content, boolean focus, boolean fixed, boolean clicked, KTableModel model) {
		String renderedContent = "";

		applyFont(gc);
		
		// Null content becomes an empty string, so the branches below never see null.
		renderedContent = getRenderedContent(content).toString();
		
		// do default drawing according to the renderers style
		if ((focus && ((m_Style & INDICATION_FOCUS) != 0))) {
			// draw focus cell background

			rect = drawDefaultSolidCellLine(gc, rect,
					COLOR_LINE_LIGHTGRAY,
					COLOR_LINE_LIGHTGRAY);

			drawCellContent(gc, rect, renderedContent.toString(), null, getForeground(),
					COLOR_BGFOCUS);

			gc.drawFocus(rect.x, rect.y, rect.width, rect.height);
		} else if ((focus && ((m_Style & INDICATION_FOCUS_ROW) != 0))) {
			// mark row of focus cell
			rect = drawDefaultSolidCellLine(gc, rect,
					COLOR_BGROWFOCUS,
					COLOR_BGROWFOCUS);

			// Cells in the focused row take the row focus colours, so status texts there are not
			// coloured.
			drawCellContent(gc, rect, renderedContent.toString(), null,
					COLOR_FGROWFOCUS,
					COLOR_BGROWFOCUS);
		} 
		else {
			rect = drawDefaultSolidCellLine(gc, rect,
					COLOR_LINE_LIGHTGRAY,
					COLOR_LINE_LIGHTGRAY);

			if (null != content) {
				// Saves colour and style because setForeground and setStyle change the renderer
				// itself; without the restore below, every later cell would keep the status
				// colour.
				Color fgcolor = getForeground();
				int style = getStyle();
				
				// Only exact matches are coloured; any other text is drawn with the saved colour
				// and style.
				if (renderedContent.toString().equals(databaseMessageResource.getMessage("NotConnected")))
				{
					setForeground(FMConstants.Color_Red);
					setStyle(SWT.BOLD);
				}
				else if(renderedContent.toString().equals(databaseMessageResource.getMessage("Connected")))
				{
					setForeground(FMConstants.Color_Green); 
					setStyle (SWT.BOLD);
				}
				else if(renderedContent.toString().equals(databaseMessageResource.getMessage("LimitedConnectivity")))
				{
					setForeground(FMConstants.Color_Yellow); 
					setStyle (SWT.BOLD);
				}
				else if(renderedContent.toString().equals(databaseMessageResource.getMessage("Obsolete")))
				{
					setForeground(FMConstants.Color_Red);
					setStyle(SWT.BOLD);
				}
				else if(renderedContent.toString().equals(databaseMessageResource.getMessage("PasswordIncorrect")))
				{
					setForeground(FMConstants.Color_Red);
					setStyle(SWT.BOLD);
				}
				
				drawCellContent(gc, rect, renderedContent.toString(), null, getForeground(),
						getBackground());
				
				setForeground(fgcolor);
				setStyle(style);
			} else { // draw empty cell
				drawCellContent(gc, rect, "", null, getForeground(), getBackground());
			}
		}

		if ((m_Style & INDICATION_COMMENT) != 0) {
			drawCommentSign(gc, rect);
		}
		
		resetFont(gc);			
	}
	
	private Object getRenderedContent(Object content)
	{
		if (content == null)
			return "";
		else
			return content;
	}
	
	public int getOptimalWidth(GC gc, int col, int row, Object content,
			boolean fixed, KTableModel model) {
		// Null content asks for no width; otherwise the text's extent plus 15 pixels of margin, so
		// a 60-pixel string gives 75.
		if (content != null) {
			// The font is applied first so the measurement uses the drawing size.
			applyFont(gc);
			int width = SWTX.getCachedStringExtent(gc,
					content.toString()).x
					+ 15;
			resetFont(gc);
			return width;
		}
		return 0;
	}
	
	public int getFontSize() {
		return fontSize;
	}
	
	public Font getFont() 
	{
		return SWTResourceManager.getFont("Tahoma", this.fontSize, SWT.NONE);
	}
	
	public void setFontSize(int newSize) 
	{
		this.fontSize = newSize;
		// Passes the new font to the superclass so later applyFont calls use it.
		super.setFont(this.getFont());
	}

}
