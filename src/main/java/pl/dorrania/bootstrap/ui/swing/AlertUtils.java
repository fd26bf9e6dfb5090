/*
 * Shows modal Swing dialogs for errors, warnings and messages. Exception dialogs pass from
 * displayException to displayRawException. That method turns the stack trace into a report with OS
 * and Java details and copies the report to the clipboard. It then hands an HTML version to
 * showErrorMessageWindow, which shows it in a sized, scrollable pane. Every dialog is parented to
 * a new always-on-top frame that is never made visible and is disposed once the dialog closes.
 */
package pl.dorrania.bootstrap.ui.swing;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pl.dorrania.bootstrap.utils.StringUtils;

public class AlertUtils
{
    private static final String discordUrl = "https://support.launcher.example/discord";

    public static void displayException(String title, @NotNull Exception ex)
    {
        displayException(title, "Something went wrong when trying to load the launcher.", ex);
    }

    public static void displayException(String title, String content, @NotNull Exception ex)
    {
        displayRawException(title, content, StringUtils.getStackTrace(ex));
    }

    public static void displayRawException(String title, @NotNull String ex)
    {
        displayRawException(title, "Something went wrong when trying to load the launcher.", ex);
    }

    public static void displayRawException(String title, String content, @NotNull String ex)
    {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        toolkit.beep();

        StringWriter writer = new StringWriter();
        writer.append("OS: ").append(System.getProperty("os.name")).append("\n");
        writer.append("Version: ").append(System.getProperty("java.version")).append("\n");
        writer.append("Vendor: ").append(System.getProperty("java.vm.vendor")).append("\n\n");

        writer.append("Exception: ");
        writer.append(ex);

        String errorString = writer.toString();

        StringSelection selection = new StringSelection(errorString);
        Clipboard clipboard = toolkit.getSystemClipboard();
        // The clipboard copy happens before the dialog opens, so the report is already available
        // while the dialog blocks.
        clipboard.setContents(selection, selection);

        // Escaping & first keeps the &lt; and &gt; entities made by the later replaces from being
        // escaped again.
        String message =
                "<p>" + content + "</p>" +
                        "<p><b>The following information about the problem has been copied to your clipboard:</b></p><br>" +
                        "<pre>" + errorString.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre>";

        showErrorMessageWindow(toolkit, title, errorString, null, message);
    }

    public static void showErrorMessageWindow(Toolkit toolkit, String title, String errorString, @Nullable String style, String message)
    {
        // A null style falls back to a dark CSS block for p and pre.
        if (style == null)
            style = "<style>p {font-family: Arial; font-size:14;} pre {background: #22262a;padding: 5px;border: 1px solid #343a40;font-size:14;}</style>";

        // A contact-link paragraph is appended to every message, whatever the caller passed.
        message += "<p>If you believe this is a bug, please <a href=\"" + discordUrl + "\">contact us on our Discord</a>.</p>";

        JEditorPane pane = new JEditorPane("text/html", style + message);
        pane.setEditable(false);
        pane.setOpaque(false);

        // Height starts at 250 and grows 14 pixels per newline in the raw report, capped at screen
        // height minus 100. For example, 20 newlines give 530, and on a 768-pixel screen anything
        // over 668 becomes 668.
        int height = 250 + StringUtils.countMatches(errorString, "\n") * 14;

        if (height > toolkit.getScreenSize().height - 100)
            height = toolkit.getScreenSize().height - 100;

        JScrollPane scroll = new JScrollPane(pane);
        scroll.setPreferredSize(new Dimension(800, height));
        scroll.setBorder(BorderFactory.createEmptyBorder());

        JFrame frame = createModalFrame();

        // showMessageDialog blocks until the user closes it; the calls after it only tidy up the
        // hidden parent frame.
        JOptionPane.showMessageDialog(frame, scroll, title, JOptionPane.ERROR_MESSAGE);
        frame.setLocationRelativeTo(null);
        frame.pack();
        frame.dispose();
    }

    public static void displayMessage(String title, String header)
    {
        JFrame frame = createModalFrame();

        JOptionPane.showMessageDialog(frame, header, title, JOptionPane.INFORMATION_MESSAGE);

        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.dispose();
    }

    public static void displayWarning(String title, String header)
    {
        JFrame frame = createModalFrame();

        JOptionPane.showMessageDialog(frame, header, title, JOptionPane.WARNING_MESSAGE);

        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.dispose();
    }

    public static void displayError(String title, String header)
    {
        JFrame frame = createModalFrame();

        JOptionPane.showMessageDialog(frame, header, title, JOptionPane.ERROR_MESSAGE);

        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.dispose();
    }

    public static JFrame createModalFrame()
    {
        JFrame frame = new JFrame();

        // Windows owned by an always-on-top window inherit that state, so dialogs parented here
        // open above other applications.
        frame.setAlwaysOnTop(true);

        return frame;
    }
}
