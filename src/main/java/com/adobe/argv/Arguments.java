/*
 * Hands out command-line arguments one at a time through a cursor that only moves forward.
 * acceptEquals consumes a matching argument, and accept consumes any argument but throws
 * UsageError when none is left.
 */
package com.adobe.argv;

public class Arguments
{
    public Arguments(String[] args)
    {
        m_args = args;
    }

    /**
     * Whether an argument is left.
     */
    public boolean peek()
    {
        return m_next < m_args.length;
    }

    /**
     * Takes the next argument when it equals the given one.
     */
    public boolean acceptEquals(String arg)
    {
        if (!peek() || !m_args[m_next].equals(arg))
        {
            return false;
        }
        m_next++;
        return true;
    }

    /**
     * Takes the next argument, which must be there.
     */
    public String accept() throws UsageError
    {
        if (!peek())
        {
            // The message names the last argument taken; e.g. for {"-o"}, after "-o" is accepted
            // it reads "Missing argument after -o.".
            throw new UsageError(m_next == 0 ? "Missing arguments." : "Missing argument after " + m_args[m_next - 1] + ".");
        }
        return m_args[m_next++];
    }

    private String[] m_args;
    private int m_next = 0;
}
