/*
 * Loads an image resource relative to a class, and sets it as a frame's icon only when the image
 * loads.
 */
package pl.dorrania.bootstrap.ui.swing;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.jetbrains.annotations.Nullable;

public class SwingHelper
{
    @Nullable
    public static BufferedImage readBufferedImage(Class<?> base, String path)
    {
        URL url = base.getResource(path);
        // A missing resource, an IOException, or a format ImageIO has no reader for all give null,
        // so callers never see an exception.
        if (url == null)
            return null;

        try
        {
            return ImageIO.read(url);
        } catch (IOException e)
        {
            return null;
        }
    }

    public static void setFrameIcon(JFrame frame, Class<?> base, String path)
    {
        BufferedImage icon = readBufferedImage(base, path);
        if (icon != null)
            frame.setIconImage(icon);
    }
}
