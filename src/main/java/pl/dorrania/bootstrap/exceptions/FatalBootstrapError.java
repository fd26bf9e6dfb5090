/*
 * Unchecked exception that carries only a reason message.
 */
package pl.dorrania.bootstrap.exceptions;

public class FatalBootstrapError extends RuntimeException
{
    public FatalBootstrapError(String reason)
    {
        super(reason);
    }
}
