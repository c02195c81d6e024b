/*
 * A checked exception carrying a description of a command-line usage problem.
 */
package com.adobe.argv;

public class UsageError extends Exception
{
    public UsageError(String message)
    {
        super(message);
    }
}
