/*
 * Holds one problem report: a code, a severity, an optional file and position, and arguments,
 * printed as one line by toString.
 */
package com.adobe.air;

/**
 * A problem found in an input file, with the numeric code of ErrorCodes and its arguments.
 */
public class Message
{
    public Message(int code, String severity, String file, int line, int column, String[] args)
    {
        this.code = code;
        this.severity = severity;
        this.file = file;
        this.line = line;
        this.column = column;
        // A null args becomes an empty array, so toString and other readers never get null.
        this.args = (args == null) ? new String[0] : args;
    }

    public Message(int code, String severity, String[] args)
    {
        this(code, severity, null, -1, -1, args);
    }

    /**
     * As printed by the command line: "descriptor.xml: error 105: a, b".
     */
    public String toString()
    {
        return (file == null ? "" : file + ": ") + severity.toLowerCase() + " " + code + ": "
            + Utils.stringJoin(args, ", ");
    }

    public final int code;
    public final String severity;
    /**
     * Left non-final so that ADT.run can fill in the descriptor name on messages created without a
     * file.
     */
    public String file;
    public final int line;
    public final int column;
    public final String[] args;
}
