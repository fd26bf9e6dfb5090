/*
 * Downloads one URL into a local file over HTTPS, reports progress to a UI controller and retries
 * on failure. run makes up to ten attempts. Each attempt opens an uncached direct connection,
 * follows redirects by hand, streams a 2xx body to the destination and returns. The optional
 * Controller holds a one-shot latch that run counts down when it finishes, whether it succeeded or
 * gave up, so another thread can wait on it.
 */
package pl.dorrania.bootstrap.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import pl.dorrania.bootstrap.Bootstrap;
import pl.dorrania.bootstrap.Log;
import pl.dorrania.bootstrap.ui.IController;
import pl.dorrania.bootstrap.ui.swing.AlertUtils;
import pl.dorrania.bootstrap.utils.URLUtils;

public class Downloader implements Runnable
{
    private static final int MAX_RETRIES = 10;

    private final IController uiController;
    private final File destination;
    private URL url;

    private Controller controller;

    /**
     * Takes the UI controller from the running Bootstrap instance, so that instance and its user
     * interface must already exist.
     */
    public Downloader(URL url, File destination)
    {
        this.uiController = Bootstrap.getCurrentInstance().getUserInterface().getController();
        this.url = url;
        this.destination = destination;
    }

    public Downloader(IController uiController, URL url, File destination)
    {
        this.uiController = uiController;
        this.url = url;
        this.destination = destination;
    }

    public Downloader(IController uiController, URL url, File destination, Controller controller)
    {
        this.uiController = uiController;
        this.url = url;
        this.destination = destination;
        this.controller = controller;
    }

    /**
     * Only BindException and SSLHandshakeException get an explanatory log line and dialog; any
     * other exception produces nothing here.
     */
    public static void suggestHelp(Throwable t)
    {
        if(t instanceof BindException)
        {
            Log.println("Recognized exception: the likely cause is a broken ipv4/6 stack. Check your TCP/IP settings.");
            AlertUtils.displayException("Recognized exception", "The likely cause is a broken ipv4/6 stack. Check your TCP/IP settings.", (Exception) t);
        }else if(t instanceof SSLHandshakeException)
        {
            Log.println("Recognized exception: the likely cause is a set of broken/missing root-certificates. Check your java install and perhaps reinstall it.");
            AlertUtils.displayException("Recognized exception", "The likely cause is a set of broken/missing root-certificates. Check your java install and perhaps reinstall it.", (Exception) t);
        }
    }

    @Override
    public void run()
    {
        int retries = 0;

        // The pre-increment numbers attempts 1 to MAX_RETRIES; a thrown exception, a 4xx reply or
        // any other non-2xx code falls through to the next pass.
        while (++retries <= MAX_RETRIES)
        {
            try
            {
                // The cast in getConnection fails for a non-HTTPS URL; that exception is caught
                // below and counts as a failed attempt.
                HttpsURLConnection connection = getConnection(url);
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                // Caching is turned off on the connection and also requested off from servers and
                // proxies through three headers.
                connection.setRequestProperty("Cache-Control", "no-store,max-age=0,no-cache");
                connection.setRequestProperty("Expires", "0");
                connection.setRequestProperty("Pragma", "no-cache");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(10000);

                connection.setInstanceFollowRedirects(true);

                Log.println("Downloading '" + destination.getName() + "'... " + (retries > 1 ? String.format(" (try %d/%d)", retries, MAX_RETRIES) : ""));

                long start = System.nanoTime();
                connection.connect();
                long elapsed = System.nanoTime() - start;
                Log.println("Got reply in: " + elapsed / 1000000 + "ms");

                boolean redirect = false;

                int code = connection.getResponseCode();
                // A 301, 302 or 303 that still reaches this point is handled by hand: its Location
                // header becomes the URL for the next pass.
                if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_SEE_OTHER)
                {
                    redirect = true;
                }

                if (redirect)
                {
                    // Redirects do not count as a retry
                    url = URLUtils.constantURL(connection.getHeaderField("Location"));
                    --retries;
                } else
                {
                    switch (code / 100)
                    {
                        case 2:
                        {
                            uiController.startProgress();

                            int len = connection.getContentLength(); //TODO: -1 codes
                            long startDownload = System.nanoTime();
                            long bytesRead = 0;
                            byte[] buffer = new byte[65536];

                            // Both streams are closed by try-with-resources before the timing and
                            // endProgress below run.
                            try (InputStream inputStream = connection.getInputStream(); FileOutputStream outputStream = new FileOutputStream(destination))
                            {
                                int read = inputStream.read(buffer);
                                // read returns -1 at end of stream, which ends the loop; with a
                                // non-empty buffer it never returns 0.
                                while (read >= 1)
                                {
                                    // percent comes from the bytes written before this chunk, so
                                    // with len 1,000,000 and 30,000 bytes already written it is
                                    // 0.03.
                                    double percent = (double) bytesRead / len;
                                    bytesRead += read;
                                    outputStream.write(buffer, 0, read);
                                    read = inputStream.read(buffer);

                                    // The UI is updated only when the floored percentage is odd:
                                    // 0.03 gives 3 and is sent, while 0.04 gives 4 and is skipped.
                                    if (Math.floor(percent * 100) % 2 == 1)
                                    {
                                        uiController.setProgress(percent);
                                    }
                                }
                            }

                            long elapsedDownload = System.nanoTime() - startDownload;
                            // Adding one nanosecond keeps the divisor above zero for the rate;
                            // 2048 bytes in 0.5 s log as 2.0kb in 0s at 4.0kb/s, since %d
                            // truncates the seconds.
                            float elapsedSeconds = (1 + elapsedDownload) / 1000000000f;
                            float kbRead = bytesRead / 1024f;

                            uiController.endProgress();

                            if(controller != null)
                                controller.hasDownloadedLatch.countDown();

                            Log.println(String.format("Downloaded %.1fkb in %ds at %.1fkb/s", kbRead, (int) elapsedSeconds, kbRead / elapsedSeconds));

                            return;
                        }

                        case 4:
                        {
                            Log.println("Remote file not found.");
                            break;
                        }
                    }
                }
            } catch (Exception e)
            {
                Log.println("Exception: " + e);
                suggestHelp(e);
            }
        }

        Log.println("Unable to download remote file. Check your internet connection/proxy settings.");

        // The latch is also counted down after the last attempt, so a waiting thread is released
        // even when nothing was downloaded.
        if(controller != null)
            controller.hasDownloadedLatch.countDown();
    }

    public HttpsURLConnection getConnection(URL url) throws IOException
    {
        // Proxy.NO_PROXY makes the connection go direct and ignore any system proxy settings.
        return (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
    }

    public static class Controller
    {
        /**
         * Starts at one, so a single countDown from run opens it.
         */
        public final CountDownLatch hasDownloadedLatch = new CountDownLatch(1);
    }
}
