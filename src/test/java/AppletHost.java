import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

// Joins a wulines applet as its host does: in a displayable Frame, with a stub that answers its
// parameters and a file: document base, and a context that loads its images.
final class AppletHost
{
    // parameters: name, value pairs; the empty name is 32 and size is 6 unless given
    static wulines start (File documentBase, String... parameters) throws Exception
    {
        Map<String, String> values = new HashMap<> ();
        // Defaults go in first, so a pair given in parameters with the same name replaces them.
        values.put ("", "32");
        values.put ("size", "6");
        // Parameters are read two at a time, so an odd count throws on the last name.
        for (int i = 0; i < parameters.length; i += 2) values.put (parameters[i], parameters[i + 1]);
        URL base = documentBase.toURI ().toURL ();
        // The context answers only getImage and gives null to every other call.
        AppletContext context = (AppletContext) Proxy.newProxyInstance (AppletHost.class.getClassLoader (), new Class<?>[] {AppletContext.class},
            (proxy, method, args) -> method.getName ().equals ("getImage") ? Toolkit.getDefaultToolkit ().createImage ((URL) args[0]) : null);
        AppletStub stub = (AppletStub) Proxy.newProxyInstance (AppletHost.class.getClassLoader (), new Class<?>[] {AppletStub.class},
            (proxy, method, args) -> {
                switch (method.getName ())
                {
                    case "getParameter": return values.get (args[0]);
                    case "getDocumentBase": case "getCodeBase": return base;
                    case "getAppletContext": return context;
                    // This must answer true: a proxy that returns null from a boolean method
                    // throws NullPointerException.
                    case "isActive": return true;
                    default: return null;
                }
            });
        wulines applet = new wulines ();
        applet.setStub (stub);
        Frame frame = new Frame ();
        frame.add (applet);
        // Packing makes the frame and the applet displayable before init runs, as in a host.
        frame.pack ();
        applet.init ();
        // the same colours and first spin for every applet, so that two runs can be compared
        Field random = wulines.class.getDeclaredField ("random");
        random.setAccessible (true);
        // The field is static, so it is set with a null instance, after init and before
        // startRendering.
        random.set (null, new Random (7));
        applet.startRendering ();
        return applet;
    }

    // frames as the render thread's repaint drives them; returns the display image they were drawn on
    static BufferedImage render (wulines applet, int frames)
    {
        // The image is the display's size, defaultWidth by defaultHeight, not the buffer's width
        // and height.
        BufferedImage display = new BufferedImage (applet.defaultWidth, applet.defaultHeight, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < frames; i++) applet.update (display.getGraphics ());
        return display;
    }

    static void key (wulines applet, int key)
    {
        // Keys from Event.HOME up, such as the arrows, arrive as action keys, and all others as
        // plain presses.
        applet.keyDown (new Event (applet, 0L, key >= Event.HOME ? Event.KEY_ACTION : Event.KEY_PRESS, 0, 0, key, 0), key);
    }
}
