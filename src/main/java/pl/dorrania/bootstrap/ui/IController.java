/*
 * Progress sink for the UI: status text, a progress fraction, and switches between determinate and
 * indeterminate display.
 */
package pl.dorrania.bootstrap.ui;

public interface IController
{
    void setProgressStatus(String status);
    void setProgress(double value);

    void startProgress();
    void endProgress();
}
