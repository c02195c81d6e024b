/*
 * An IOException for bad inputs, such as missing or out-of-folder sources.
 */
package com.adobe.air;

import java.io.IOException;

public class InvalidInputException extends IOException
{
    public InvalidInputException(String message)
    {
        super(message);
    }
}
