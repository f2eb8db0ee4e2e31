/*
 * Each test starts a fresh applet through AppletHost, which seeds its shared random generator with
 * 7, so two starts with the same parameters and keys draw the same frames. The test then drives
 * frames with render, presses keys or moves the pointer, and reads the buffer from getPixels.
 * Light is measured only in red and green, so a blue-only background counts as dark.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The applet's jobs, each through init and the render path that run () and update () drive.
public class WulinesTest
{
    /**
     * The folder is the applet's document base, so a file named 32 written here is the image the
     * default parameter names.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder ();

    /**
     * Unless overridden, the empty-named parameter is 32 and size is 6.
     */
    private wulines start (String... parameters) throws Exception {return AppletHost.start (folder.getRoot (), parameters);}

    // red and green: the strands' colour, which the blue background colour 0x32 has none of
    private static int lit (int pixel) {return ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff);}

    /**
     * Sums light over indices from (inclusive) to (exclusive); with a 64-wide buffer, 0 to 32 * 64
     * is its top half.
     */
    private static int litIn (int[] pixels, int from, int to)
    {
        int sum = 0;
        for (int i = from; i < to; i++) sum += lit (pixels[i]);
        return sum;
    }

    @Test public void rendersTheBallInTheBufferAndScaledOnTheDisplay () throws Exception
    {
        // A 64 by 64 buffer on a 32 by 32 display, so the display's halves show the buffer's
        // halves at half scale.
        wulines applet = start ("resX", "64", "resY", "64", "size", "12");
        BufferedImage display = AppletHost.render (applet, 1);
        int[] pixels = applet.getPixels ();
        assertTrue (litIn (pixels, 0, 32 * 64) > 0);
        assertTrue (litIn (pixels, 32 * 64, 64 * 64) > 0);
        // The ball at size 12 leaves the buffer's top 16 rows unlit.
        assertEquals (0, litIn (pixels, 0, 64 * 16));
        int[] shown = display.getRGB (0, 0, 32, 32, null, 0, 32);
        assertTrue (litIn (shown, 0, 16 * 32) > 0);
        assertTrue (litIn (shown, 16 * 32, 32 * 32) > 0);
        int[] first = pixels.clone ();
        AppletHost.render (applet, 3);
        assertFalse (Arrays.equals (first, applet.getPixels ()));
    }

    @Test public void bTogglesTrailsAndTheBackgroundColour () throws Exception
    {
        wulines applet = start ();
        // The first pixel of the last row of the default 32 by 32 buffer.
        int lastLine = 31 * 32;
        AppletHost.render (applet, 1);
        // Before any key this pixel is black, one b makes it 0x32, and a second b turns it black
        // again.
        assertEquals (0, applet.getPixels ()[lastLine] & 0xffffff);
        AppletHost.key (applet, 'b');
        AppletHost.render (applet, 1);
        assertEquals (0x32, applet.getPixels ()[lastLine] & 0xffffff);
        AppletHost.key (applet, 'b');
        AppletHost.render (applet, 1);
        assertEquals (0, applet.getPixels ()[lastLine] & 0xffffff);
    }

    @Test public void bShowsTheBackgroundImage () throws Exception
    {
        BufferedImage image = new BufferedImage (32, 32, BufferedImage.TYPE_INT_RGB);
        // Each pixel's colour grows with its x, so the corner checks show the image is drawn
        // unscaled and unshifted.
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) image.setRGB (x, y, 0x204060 + x);
        ImageIO.write (image, "png", new File (folder.getRoot (), "32"));
        wulines applet = start ();
        AppletHost.key (applet, 'b');
        AppletHost.render (applet, 1);
        assertEquals (0x204060, applet.getPixels ()[0] & 0xffffff);
        assertEquals (0x204060 + 31, applet.getPixels ()[31 * 32 + 31] & 0xffffff);
    }

    private int[] afterKey (int key) throws Exception
    {
        wulines applet = start ();
        AppletHost.key (applet, key);
        AppletHost.render (applet, 3);
        return applet.getPixels ();
    }

    @Test public void arrowKeysChangeTheSpin () throws Exception
    {
        // x is not an arrow key, so this run differs from the others only by the arrow pressed.
        int[] none = afterKey ('x');
        int[][] turned = {afterKey (Event.UP), afterKey (Event.DOWN), afterKey (Event.LEFT), afterKey (Event.RIGHT)};
        for (int i = 0; i < turned.length; i++)
        {
            assertFalse (Arrays.equals (none, turned[i]));
            // Each arrow's result differs from the plain run and from every other arrow's.
            for (int j = 0; j < i; j++) assertFalse (Arrays.equals (turned[j], turned[i]));
        }
    }

    private int litAfter (char key, int presses) throws Exception
    {
        wulines applet = start ();
        // All presses land before the first frame, so one frame shows their sum.
        for (int i = 0; i < presses; i++) AppletHost.key (applet, key);
        AppletHost.render (applet, 1);
        return litIn (applet.getPixels (), 0, 32 * 32);
    }

    @Test public void plusAndMinusRaiseAndLowerTheBrightness () throws Exception
    {
        // Zero presses gives the brightness with no change.
        int plain = litAfter ('+', 0);
        assertTrue (litAfter ('+', 10) > plain);
        assertTrue (litAfter ('-', 10) < plain);
    }

    // the strands' centre of light, in the buffer's pixels
    private static double[] centre (wulines applet)
    {
        int[] pixels = applet.getPixels ();
        double x = 0, y = 0, sum = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            int l = lit (pixels[i]);
            x += l * (i % applet.width);
            y += l * (i / applet.width);
            sum += l;
        }
        // The light-weighted mean of x and y; with no lit pixel the sum is 0 and both come out
        // NaN.
        return new double[] {x / sum, y / sum};
    }

    @Test public void pointerPullsTheCentreAndExitSendsItBack () throws Exception
    {
        // a 64 pixel buffer shown on 32: the pointer at 24,24 is 16 pixels right of and below the buffer's middle
        wulines applet = start ("resX", "64", "resY", "64");
        AppletHost.key (applet, 'b');
        applet.mouseMove (null, 24, 24);
        // 150 frames give the strands time to settle on the pointer's spot.
        AppletHost.render (applet, 150);
        double[] pulled = centre (applet);
        // 48 is the buffer's middle, 32, plus the 16 pixels the pointer sits away from it.
        assertEquals (48, pulled[0], 2);
        assertEquals (48, pulled[1], 2);
        applet.mouseExit (null, 24, 24);
        AppletHost.render (applet, 150);
        double[] back = centre (applet);
        // After the exit the centre returns to the buffer's middle, 32, 32, within 2 pixels.
        assertEquals (32, back[0], 2);
        assertEquals (32, back[1], 2);
    }

    @Test public void parametersAreReadAndClamped () throws Exception
    {
        // Each value lies out of range: resX 8 rises to 16, resY 1000 falls to 512, delay 99 falls
        // to 32, blur 500 falls to 128.
        wulines applet = start ("resX", "8", "resY", "1000", "delay", "99", "blur", "500");
        assertEquals (16, applet.width);
        assertEquals (512, applet.height);
        assertEquals (32, applet.delayMs);
        assertEquals (128, applet.blurValue);
        // Only delay is given, so the other fields show their defaults, and a delay of 3 lies in
        // range and stays.
        applet = start ("delay", "3");
        assertEquals (32, applet.width);
        assertEquals (32, applet.height);
        assertEquals (32, applet.defaultWidth);
        assertEquals (3, applet.delayMs);
        assertEquals (0, applet.blurValue);
        assertEquals (0xff000032, applet.backgroundColor);
        assertEquals ("32", applet.imagePath);
    }
}
