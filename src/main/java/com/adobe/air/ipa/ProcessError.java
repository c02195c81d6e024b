/*
 * An exception for a child process that failed, keeping the process name apart and ending the
 * message with the exit code, e.g. "bad input (exit code 2)".
 */
package com.adobe.air.ipa;

/**
 * A child process (a tool of the SDK or a child ADT) that exited with an error.
 */
public class ProcessError extends Exception
{
    public ProcessError(String processName, String msg, int exitCode)
    {
        super(msg + " (exit code " + exitCode + ")");
        m_processName = processName;
    }

    public String getProcessName()
    {
        return m_processName;
    }

    private String m_processName;
}
