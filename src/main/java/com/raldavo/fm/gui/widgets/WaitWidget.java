/*
 * Plays the frames of progress.gif on a parent composite by drawing directly with a GC. The
 * constructor loads every frame, paints the first into an offscreen image the size of the GIF's
 * logical screen and places it at x 255, y 0. Each update call runs on the UI thread, applies the
 * current frame's disposal, moves to the next frame, copies the offscreen image to the parent,
 * sleeps for the frame delay and dispatches a pending event, so a caller animates by calling it
 * repeatedly. hide disposes the images and GCs that update relies on.
 */
package com.raldavo.fm.gui.widgets;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * WaitWidget used for showing the animated progress.gif
 */
public class WaitWidget {
	Logger log = Logger.getLogger("WaitWidget");	
	private Composite parent;	
	protected Image image;
	public static final String IMAGELOCATION = "./resources/images/progress.gif";
	private Display display;
	/**
	 * Each frame is composed here first and then copied to the parent in a single draw.
	 */
	private Image offScreenImage;  
	private GC offScreenImageGC;  
	private ImageData imageData;  
	private GC shellGC;	  
	private Color shellBackground;
	private ImageData[] imageDataArray;	
	/**
	 * Index of the current frame; it wraps to 0 after the last frame.
	 */
	private int imageDataIndex; 
	/**
	 * Where the animation is drawn on the parent; init sets 255, 0 and setY moves it vertically.
	 */
	private int x;  
	private int y;  
	private ImageLoader loader;  
	

	 public WaitWidget(Composite parent) {  
		    this.parent = parent;  
		    this.display = parent.getDisplay(); 
		    init();  
		 }  	

	 
	public void setY(int y) {  
	    this.y = y;  
	}

	public void update () {
	// syncExec runs the frame step on the UI thread and blocks the caller until it finishes, sleep
	// included.
	display.syncExec(
	new Runnable() {	    
		public void run () {
		// apply the disposal method of the current frame
		switch ( imageData.disposalMethod ) {	    
		// Clears the finished frame's rectangle to the parent's background; bgColor is null, so
		// shellBackground is always used.
		case SWT.DM_FILL_BACKGROUND:
		Color bgColor = null;
		offScreenImageGC.setBackground( 
		bgColor != null ? bgColor : shellBackground);
		offScreenImageGC.fillRectangle( imageData.x, imageData.y,
		imageData.width, imageData.height);	           
		break;
		case SWT.DM_FILL_PREVIOUS:
		offScreenImageGC.drawImage( image, 0, 0, imageData.width, imageData.height,
		imageData.x, imageData.y, imageData.width, imageData.height );
		break;
		default:
		break;
		}
		
		// Advance to the next frame
		imageDataIndex = (imageDataIndex + 1) % imageDataArray.length;
		imageData = imageDataArray[ imageDataIndex ];
		
		// Dispose of the previous image
		image.dispose();
		image = new Image( display, imageData );  
		   
		// draw image on the offScreenImage
		offScreenImageGC.drawImage( image, 0, 0, imageData.width, imageData.height,
		imageData.x, imageData.y, imageData.width, imageData.height );
			
		// Now draw the offscreen image to the shell
		shellGC.drawImage( offScreenImage, x, y );
		    
		// Take a break
		try {
		 // The GIF has a delay setting (imageData.delayTime), which specifies 	  
	     // the desired delay in 100ths of a second. But this delay does not take
		 // into account the processing time taken to dispose or refresh the image    
		int delay = imageData.delayTime * 10; 
		// delayTime is in hundredths of a second, so multiplying by 10 gives milliseconds; these
		// two steps keep the pause at 30 ms or more, e.g. 0 becomes 30, 10 becomes 40 and 20
		// becomes 30.
		if ( delay < 20 ) delay += 30; 
		if ( delay < 30 ) delay += 10;
		Thread.sleep( delay );
		} catch ( InterruptedException e ) {		
		// An interrupted sleep is only logged and the step goes on to dispatch events.
		log.error("Error: ", e);
		}	   
		   
		// Check enqueued events
		display.readAndDispatch();
			    
		}
		});
	}

	/**
	 * Each resource is checked before disposal, so a second call does nothing.
	 */
	public void hide() {
		if ( ( offScreenImageGC != null ) && ( ! offScreenImageGC.isDisposed() ) ) {
		offScreenImageGC.dispose();
		}
		if ( ( image != null ) && ( ! image.isDisposed() ) ) {
		image.dispose(); 
		}
		if ( ( offScreenImage != null ) && ( ! offScreenImage.isDisposed() ) ) {
		offScreenImage.dispose();  
		}
		if ( ( shellGC != null ) && ( ! shellGC.isDisposed() ) ) {
		// Paints over the animation area with the GC's background before the GC is released.
		shellGC.fillRectangle( x, y, loader.logicalScreenWidth, loader.logicalScreenHeight );

		shellGC.dispose();  
		}
		}

	private void init() {  
		shellBackground = parent.getBackground();
		loader = new ImageLoader();    

		// Loads all frames; this sits outside the try below, so a load failure propagates out of
		// the constructor.
		imageDataArray = loader.load(IMAGELOCATION);
		shellGC = new GC( parent );
	
		offScreenImage = new Image (display, loader.logicalScreenWidth, loader.logicalScreenHeight);
		offScreenImageGC = new GC( offScreenImage );  
		offScreenImageGC.setBackground( shellBackground  );   
		x = 255;
		y = 0;
		offScreenImageGC.fillRectangle( 0, 0, loader.logicalScreenWidth, loader.logicalScreenHeight );
	
		try {   
		imageDataIndex = 0;  
		imageData = imageDataArray[ imageDataIndex ];  
		if ( ( image != null ) && ( ! image.isDisposed() ) ) {   
			image.dispose();      
		}     
		image = new Image ( display, imageData );
		offScreenImageGC.drawImage( image, 0, 0, imageData.width, imageData.height, 
		imageData.x, imageData.y, imageData.width, imageData.height );   
		} catch ( SWTException ex ) {    
		// A failure creating or drawing the first frame is only logged.
		log.error( "There was an error animating the GIF" );     
		}
	}
}
