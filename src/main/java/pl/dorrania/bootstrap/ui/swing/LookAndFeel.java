/*
 * Picks the Swing look and feel once at startup: FlatLaf's dark theme when its classes are on the
 * class path, otherwise the platform's system look and feel.
 */
package pl.dorrania.bootstrap.ui.swing;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;

import javax.swing.UIManager;

public class LookAndFeel
{
    private static final String[] LOOK_AND_FEEL_CLASSES = {
            "com.formdev.flatlaf.FlatDarkLaf",
            "com.formdev.flatlaf.FlatLaf"
    };

    /**
     * Computed once during class initialization; finding either listed class is enough to count as
     * available.
     */
    private static final boolean IS_FLATLAF_AVAILABLE = isFlatLafAvailable();

    private static boolean isFlatLafAvailable()
    {
        for (String className : LOOK_AND_FEEL_CLASSES)
        {
            try
            {
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException ignored) { }
        }

        return false;
    }

    public static void setup()
    {
        if(IS_FLATLAF_AVAILABLE)
        {
            // Registering the package lets FlatLaf load extra UI defaults from properties
            // resources there before the dark theme is installed.
            FlatLaf.registerCustomDefaultsSource("pl.dorrania.bootstrap");
            FlatDarkLaf.setup();
        }else
        {
            try
            {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e)
            {
                // On failure the stack trace is printed and Swing keeps its current look and feel.
                e.printStackTrace();
            }
        }
    }
}
