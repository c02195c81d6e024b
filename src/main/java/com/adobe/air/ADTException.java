/*
 * Lets a failure choose the process exit code: ADT.run prints its message and returns getExitCode.
 */
package com.adobe.air;

import java.io.IOException;

/**
 * A failure that carries the exit code the command line reports for it.
 */
public class ADTException extends IOException
{
    public ADTException(String message, int exitCode)
    {
        super(message);
        m_exitCode = exitCode;
    }

    public int getExitCode()
    {
        return m_exitCode;
    }

    private int m_exitCode;
}
