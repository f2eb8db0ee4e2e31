/*
 * An applet that keeps a width×height ARGB pixel buffer behind an animated MemoryImageSource and
 * shows it stretched to the default display size. init reads the parameters, sizes the buffers and
 * can fill pixelsBack from an image. start launches a thread whose run loop sleeps delayMs, blocks
 * while paused, then calls repaint. update pushes the pixels with newPixels, scales frameImage
 * into backImage and draws that. The paused flag and the thread are shared between resume/pause
 * and run under the object's monitor, and the restricted flag decides what update draws and
 * whether a click opens a document.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.MalformedURLException;
import java.net.URL;

class BlurFrameApplet extends Applet implements Runnable
{
    // Drawing
	Image           frameImage, backImage;
	/**
	 * Drawing surface of backImage: update stretches the frame and draws text through it, then
	 * copies backImage to the screen in one call.
	 */
	Graphics        backGraphics;

    // Render Size Settings
    // - ScaleFactor = displaySize/width
	int             width, height, pixelCount;
    int             halfWidth, halfHeight;
    /**
     * Display size read from required parameters; backImage has this size and the frame is
     * stretched to it, so a 128-pixel render shown at 256 is scaled by 2.
     */
    int             defaultWidth, defaultHeight;
    int             halfDefaultWidth, halfDefaultHeight;

    // Basic Rendering Settings
	boolean         ready    = false, paused    = true;
    /**
     * Alpha already set; the background parameter is ORed in, so it stays opaque.
     */
    int             backgroundColor    = 0xff000000;
    /**
     * delayMs becomes 8 in loadParameters when the delay parameter is missing, so this initial 5
     * does not survive init.
     */
    int             textColor    = 0x3399ff, delayMs    = 5, blurValue    = 0;

    // Image Settings
    String          imagePath;
	/**
	 * pixels is the array shown through source; pixelsBack is a same-sized copy filled with the
	 * background colour and, if given, the loaded image.
	 */
	int[]           pixels, pixelsBack;
    MemoryImageSource  source;
    
    // Thread
	Thread          thread;

    // Security Stuff
    boolean restricted = false;

    // Initialize
    private void loadParameters ()
    {
        // A SecurityException while reading the document base is caught and replaced by fallback
        // values, so the checks below still run.
        String 	protocol = "", host = "";
        try { protocol = getDocumentBase().getProtocol ();} catch (SecurityException e) {protocol = decodeString ("");} 
        try { host = getDocumentBase().getHost ();} catch (SecurityException e) {host = "";} 
    	
        // restricted becomes true when the protocol matches, the host is empty or the host matches
        // one of the given strings; otherwise it depends only on the host prefix below.
        if (protocol.equalsIgnoreCase (decodeString ("")) || (host.length () == 0) || host.equalsIgnoreCase (decodeString ("")) || host.equals (decodeString ("")))
			restricted = true;
		else
		{
			if (host.startsWith (decodeString ("")))
	    		restricted = true;
			else
	    		restricted = false;
		}

        // Parameters 
        defaultWidth = Integer.parseInt (getParameter (decodeString (""))); 
        // Both default sizes are required: a missing parameter makes parseInt throw
        // NumberFormatException and init fails.
        defaultHeight = Integer.parseInt (getParameter (decodeString ("")));
		
        String r;
        // A missing or empty parameter takes the default; otherwise it is parsed and clamped, e.g.
        // resX=1000 gives 512 and resX=4 gives 16. The default size itself is not clamped, and
        // non-numeric text throws.
        width = (r = getParameter ("resX")) == null || r.equals ("") ? defaultWidth : clampInt (Integer.parseInt (r), 16, 512);
        height = (r = getParameter ("resY")) == null || r.equals ("") ? defaultHeight : clampInt (Integer.parseInt (r), 16, 512);
        // delay defaults to 8 ms within 0–32, blur to 0 within 0–128.
        delayMs = (r = getParameter ("delay")) == null || r.equals ("") ? 8: clampInt (Integer.parseInt (r), 0, 32);
        blurValue = (r = getParameter ("blur")) == null || r.equals ("") ? 0: clampInt (Integer.parseInt (r), 0, 128);
        
        // Parsed as hex and ORed in, e.g. "ff0000" gives 0xffff0000.
        if ( (r = getParameter ( decodeString (""))) != null)
            backgroundColor |= Integer.parseInt (r, 16);

        if ( (r = getParameter ( decodeString (""))) != null)
            imagePath = r; // Image URL

        // Initialize
        halfWidth = width / 2;  
        halfHeight = height / 2;
        halfDefaultWidth = defaultWidth / 2;
        halfDefaultHeight = defaultHeight / 2;
        // Must be set before initBuffers, which sizes both arrays from it.
        pixelCount = width * height;
        
        // initBuffers creates backGraphics, so it has to run before the font and colour are set on
        // it.
        initBuffers ();
        // Reset back buffer graphics
        backGraphics.setColor (new Color (textColor));
        backGraphics.setFont (new Font (decodeString (""), Font.BOLD, 11));
    }

    //Interaction
    synchronized void resume () 
	{
		// Clearing paused and calling notify wakes run from its wait; the method is synchronized
		// because notify needs the monitor.
		paused = false;
		if (thread != null) notify();
	}
    /**
     * Called first in every update, before the pixels are pushed, so work done here shows in the
     * same frame.
     */
    void onFrameStart () {}

    //Render
    void copyBackBuffer () {System.arraycopy (pixelsBack, 0, pixels, 0, pixelCount);}
    
    /**
     * Works in place, row by row, reading each pixel's original left, right, upper and lower
     * neighbours and keeping a one-row copy of originals for the upper values.
     */
    void blurFrame ()
    {
        // Blur: average of left, right, upper and lower neighbours, darkened by blurValue
        int x, y, a, rowStart, rowEnd;
        // Holds the previous row's unblurred values; it is all zeros for row 0, so the top row
        // treats its upper neighbours as black.
        int[] buf;
        final int w = width;
        final int h = height-1;
        final int wm = w-1;
        int[] p = pixels;
        final int q = blurValue;
        
        buf = new int[w];
        for (y = 0; y < h; ++y)
        {
            // Zero means the first pixel of each row gets black as its left neighbour.
            a = 0;
            rowStart = y * w;
            // The last column is left out of the loop and set to black after it, since it has no
            // right neighbour in its row.
            rowEnd = (x = rowStart) + wm;
            for (; x < rowEnd; ++x)
            {
                // a still holds p[x-1] from before it was overwritten, so t is the original left
                // neighbour.
                final int t = a; //r0,g0,b0
                a = p[x]; // r1, g1, b1

                // Masking with 0xfcfcfc clears each channel's two low bits so >>2 cannot shift
                // into the channel below; each quarter is at most 63, so the sum is at most 252
                // and never carries. E.g. red neighbours 200, 100, 40, 0 give 50+25+10+0 = 85.
                final int v = ((t&0xfcfcfc)>>2) + ((p[x + 1]&0xfcfcfc)>>2) + 
                              ((buf [x-rowStart]&0xfcfcfc)>>2) + ((p[x + w]&0xfcfcfc)>>2);
				final int green = (v&0x0000ff00)>>8;
				final int red = (v&0x00ff0000)>>16;
				final int blue = (v&0x000000ff);
              
                
                int nr = 0;
                int ng = 0;
                int nb = 0;
                
                // Each channel drops by q and stops at 0, e.g. 85 with blur 20 becomes 65; blur 0
                // leaves the plain average.
                if (red > q) nr = red-q;
                if (green > q) ng = green-q;
                if (blue > q) nb = blue-q;

                p[x] =   0xff000000 | (nr<<16) | (ng<<8) | nb;
                // Saves the original, not the blurred result, so the next row reads the unblurred
                // upper neighbour.
                buf [x - rowStart] = a;
            }
            p[x] = 0xff000000;
        }

		//Last Line
        x = (y * w); 
		// After the loop y equals height-1, so x is the start of the last row; that row has no
		// lower neighbour and is set to opaque black.
		rowEnd = x + w;
        for (; x < rowEnd; ++x) p[x] = 0xff000000;
    }

    //Math
    static float clampFloat (float n, float min, float max) {return (n < min) ? min : (n > max) ? max : n;}
    static int clampInt (int n, int min, int max) {return (n < min) ? min : (n > max) ? max : n;}

    //Accessors
    int[] getPixels () {return pixels;}

    /**
     * Returns a string of the same length where each char is XORed with constants chosen by
     * position mod 4; since the cases fall through, position 0 gets all four and position 3 only
     * the last.
     */
    static final String decodeString (String s)
    {
        char[] byte32 = s.toCharArray ();
        for (int i = 0; i < byte32.length; i++)
            switch (i % 4)
            {
                // cases deliberately fall through
                case 0: byte32[i] ^= 0x48;
                case 1: byte32[i] ^= 0x40;
                case 2: byte32[i] ^= 0x5a;
                case 3: byte32[i] ^= 0x58; break;
            }
        return new String (byte32);
    }

    // Interface
		public boolean  imageUpdate (Image image, int infoflags, int x, int y, int w, int h) {return true;}
		/**
		 * loadParameters also builds the buffers, so everything the rendering needs exists once
		 * init returns.
		 */
		public void     init () {loadParameters (); System.gc (); requestFocus ();}
    private void       initBuffers ()
    {
        // Initialize View and Back Buffers

        // Initialize Image Buffer
        pixels = new int[pixelCount];
        pixelsBack = new int[pixelCount];

        // Load Initial Pixels
        for (int i = 0; i < pixelCount; i++)     
            pixels[i] = pixelsBack[i] = backgroundColor;


        // Load background image
        if (imagePath != null)
            // add error reporting here please (todo)
            loadImagePixels (getDocumentBase (), imagePath,  pixelsBack, width, height);

        // Initialize Image
        DirectColorModel dcm = new DirectColorModel (32, 0xff0000, 0xff00, 0xff);
        // source reads pixels directly with a scan width of width, so changes to pixels appear
        // only after newPixels; animated mode is needed for newPixels to send updates.
        source  = new MemoryImageSource (width, height, dcm, pixels, 0, width);    
        source.setAnimated (true);
        source.setFullBufferUpdates (true);

        // frameImage follows the pixels; backImage is a separate offscreen image at the display
        // size.
        frameImage = createImage (source);
        backImage  = createImage (defaultWidth, defaultHeight);
        backGraphics = backImage.getGraphics ();
    }
      /**
       * ready switches paint to drawing frameImage, and clearing paused keeps run from blocking.
       */
      void    startRendering () {ready = true; paused = false;}

    /**
     * Waits for the image to load, then copies a width×height block from its top-left corner into
     * pixelsOut starting at index 0 with a row stride of width; interruptions are caught and
     * ignored.
     */
    void loadImagePixels (URL documentBase, String filename, int[] pixelsOut, int width, int height)
    {
        Image m = getImage (documentBase, filename);

        MediaTracker mediatracker = new MediaTracker (this);
        mediatracker.addImage (m, 0);
        try {mediatracker.waitForID (0);} 
        catch (InterruptedException interruptedexception) {}

        PixelGrabber pixelgrabber = new PixelGrabber (m, 0, 0, width, height, pixelsOut, 0, width);

        try {pixelgrabber.grabPixels ();}
        catch (InterruptedException e) {}
        
        m            = null;
        mediatracker = null;
        pixelgrabber = null;
    }


            
    // Events
		public synchronized boolean  mouseDown (Event evt, int x, int y)
        {
            // A click opens a document only when not restricted; a malformed URL is printed to
            // standard error.
            if (!restricted)
            {
                try 
                {
                    URL url = new URL (decodeString (""));
                    getAppletContext ().showDocument (url, decodeString (""));
                } 
                catch (MalformedURLException e) {System.err.println (e);}
            }
            // Returning true marks the event as handled in the old event model.
            return true;
        }
		public          boolean  mouseEnter (Event evt, int x, int y) {showStatus (decodeString (""));setCursor (new Cursor (Cursor.HAND_CURSOR)); return true;}
		public          boolean  mouseExit (Event evt, int x, int y) {setCursor (new Cursor (Cursor.DEFAULT_CURSOR)); return true;}
		public          boolean  mouseMove (Event evt, int x, int y) {showStatus (decodeString ("")); return true;}
    
    // Rendering
		public  void     paint (Graphics g)  
    {
        // Until ready, paint fills the whole applet with black and draws two lines of text instead
        // of the frame.
        if (ready) // initialized
        {
            g.drawImage (frameImage, 0, 0, this);
        }
        else 
        {
            g.setColor (Color.black);
            g.fillRect (0, 0, getSize ().width, getSize ().height);

            g.setFont (new Font (decodeString (""),  Font.BOLD, 11));
            g.setColor (new Color (textColor));
            g.drawString (decodeString (""), 10, 20);
            g.drawString (decodeString (""), 10, 30);
        }
    }
		public          void     run () 
    {
        // The first run clears paused through startRendering, even though paused starts out true.
        if (!ready) startRendering ();

        while (true)
        {
            try 
            {
                // An interrupted sleep or wait is caught, and the loop still goes on to repaint.
                Thread.sleep (delayMs);
                synchronized (this) {while (paused) wait();}
            } 
            catch (InterruptedException e) {}
        
                repaint ();
        }
    }    
		/**
		 * A thread is created only when none exists; stop clears the field, so the next start
		 * creates a new one.
		 */
		public          void     start () {if (thread == null) thread = new Thread (this); thread.start (); thread.setPriority (Thread.MAX_PRIORITY);}
		public          void     stop () {if (thread != null) {thread.stop (); thread = null;}}
    synchronized    void     pause () {paused = true;}
		/**
		 * Overriding update avoids the default clear before painting, and every frame goes through
		 * backImage; only the unrestricted branch adds two strings.
		 */
		public          void   update (Graphics g) 
    {    
        onFrameStart ();
        // Sends the whole current pixels array to frameImage before it is scaled.
        source.newPixels (0, 0, width, height);
        if (restricted)
        {
            backGraphics.drawImage (frameImage, 0, 0, defaultWidth, defaultHeight, this);
            g.drawImage (backImage, 0, 0, this);
        }
        else
        {
            backGraphics.drawImage (frameImage, 0, 0, defaultWidth, defaultHeight, this);
            backGraphics.drawString (decodeString (""), 5, 13);
            backGraphics.drawString (decodeString (""), defaultWidth-120, defaultHeight-6);
            g.drawImage (backImage, 0, 0, this);
        }
    }
}
