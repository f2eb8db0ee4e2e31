import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The rules the jobs rest on: the turns, the strands' springs, the trails' blur and the lines' clipping.
public class RulesTest
{
    @Rule public TemporaryFolder folder = new TemporaryFolder ();

    private static void assertMatrix (Matrix3 expected, Matrix3 actual)
    {
        // Both matrices are laid out row by row, so one assertion compares all nine entries within
        // 1e-5.
        float[] e = {expected.m00, expected.m01, expected.m02, expected.m10, expected.m11, expected.m12, expected.m20, expected.m21, expected.m22};
        float[] a = {actual.m00, actual.m01, actual.m02, actual.m10, actual.m11, actual.m12, actual.m20, actual.m21, actual.m22};
        assertArrayEquals (e, a, 1e-5f);
    }

    @Test public void matrixTurnsAndComposesTurnsInOrder ()
    {
        // The tables are filled before the first rot; 900 is a quarter turn.
        Matrix3.initTrigTables ();
        // a quarter turn about x takes y to z
        Matrix3 quarter = new Matrix3 ().rot (900, 0, 0);
        // Column 1 is where y goes: 0, 0, 1 is z.
        assertArrayEquals (new float[] {0, 0, 1}, new float[] {quarter.m01, quarter.m11, quarter.m21}, 1e-5f);
        // rot turns about x, then y, then z: a turn about y multiplied by one about x is rot of both
        Matrix3 composed = new Matrix3 ().rot (0, 900, 0);
        composed.multiply (new Matrix3 ().rot (900, 0, 0));
        assertMatrix (new Matrix3 ().rot (900, 900, 0), composed);
    }

    @Test public void particleKeepsItsRestLengthAndRelaxesToItsOffset ()
    {
        Particle parent = new Particle (0, 0, 0);
        Particle child = new Particle (3, 4, 0);
        child.setParent (parent);
        child.posX = 10; child.posY = -2; child.posZ = 7;
        // The rest length is 5, from the offset 3, 4, 0; a child moved to 10, -2, 7 is pulled back
        // to that distance.
        child.constrainToParent ();
        assertEquals (5, Math.sqrt (child.posX * child.posX + child.posY * child.posY + child.posZ * child.posZ), 1e-4);
        child.posX = 0; child.posY = 0; child.posZ = 0;
        parent.posZ = 3;
        // The target is the parent plus the offset, 3, 4, 3; the child at the origin moves a third
        // of the way to it, reaching 1, 4/3, 1.
        child.relax ();
        assertEquals (1, child.posX, 1e-6);
        assertEquals (4 / 3f, child.posY, 1e-6);
        assertEquals (1, child.posZ, 1e-6);
    }

    @Test public void blurAveragesTheNeighboursDarkensAndBlacksTheEdges ()
    {
        BlurFrameApplet applet = new BlurFrameApplet ();
        // The fields are set by hand with no init, and pixelCount must equal width times height.
        applet.width = 4; applet.height = 3; applet.pixelCount = 12;
        applet.blurValue = 4;
        applet.pixels = new int[] {
            0x000000, 0x000040, 0x000000, 0xffffff,
            0x400000, 0x123456, 0x004000, 0xffffff,
            0x000000, 0x808080, 0x000000, 0xffffff};
        applet.blurFrame ();
        int[] p = applet.pixels;
        assertEquals (0xff0c000c, p[0]); // red and blue 64/4, less 4; no green stays none
        // The centre's own 0x123456 plays no part: only the four neighbours are summed, divided by
        // 4 and lessened by blurValue.
        assertEquals (0xff2c2c2c, p[5]); // (0x40 + 0x80) / 4, less 4, in each channel
        // The last column and the last row come out black even where they were white, while the
        // first row and column are blurred.
        assertEquals (0xff000000, p[3]);
        assertEquals (0xff000000, p[7]);
        for (int x = 8; x < 12; x++) assertEquals (0xff000000, p[x]);
    }

    @Test public void linesPartlyOffTheBufferDrawInsideItOnly () throws Exception
    {
        // a 32 by 16 buffer shown 32 by 32; the line runs from off its bottom left to inside it
        wulines applet = AppletHost.start (folder.getRoot (), "resX", "32", "resY", "16");
        int[] pixels = applet.getPixels ();
        Arrays.fill (pixels, 0);
        Method line = wulines.class.getDeclaredMethod ("drawAntialiasedLine", int.class, int.class, int.class, int.class, int.class, int.class);
        line.setAccessible (true);
        // Ends are 16.16 fixed point: -8 << 16 is x = -8.
        line.invoke (applet, -8 << 16, 20 << 16, 24 << 16, 6 << 16, 0xffffff, 255);
        int drawn = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            int x = i % 32, y = i / 32;
            // Nothing may land on the one pixel border of the 32 by 16 buffer.
            if (x < 1 || x > 30 || y < 1 || y > 14) assertEquals (0, pixels[i]);
            else if (pixels[i] != 0) drawn++;
        }
        // More than 20 lit pixels shows that the inside part was drawn, not the whole line
        // dropped.
        assertTrue (drawn > 20);
        // wholly off the buffer: nothing
        Arrays.fill (pixels, 0);
        // The line starts at x = 40, right of the 32 wide buffer, and runs further right.
        line.invoke (applet, 40 << 16, 2 << 16, 60 << 16, 30 << 16, 0xffffff, 255);
        assertEquals (0, Arrays.stream (pixels).sum ());
    }
}
