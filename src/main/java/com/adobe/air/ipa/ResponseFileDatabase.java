/*
 * Looks up a per-application argument file under the SDK's lib folder and splits its text on white
 * space. A missing SDK folder or a missing file both give null, a blank file gives an empty array,
 * and a read failure becomes an InvalidInputException naming the file.
 */
package com.adobe.air.ipa;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Utils;
import com.adobe.ucf.UCF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResponseFileDatabase
{
    /**
     * The arguments in the SDK's lib/aot/responsefiles/APP_ID.rsp, separated by white space; null
     * when the application has none.
     */
    public static String[] getArgumentsForAppId(String appId) throws InvalidInputException
    {
        File responseFile;
        try
        {
            responseFile = new File(Utils.getSDKLibDir(), "aot/responsefiles/" + appId + ".rsp");
        }
        catch (IOException e)
        {
            // An SDK folder that cannot be resolved is treated the same as an application with no
            // response file.
            return null;
        }
        if (!responseFile.isFile())
        {
            return null;
        }
        try
        {
            InputStream in = new FileInputStream(responseFile);
            String arguments = UCF.stringFromInputStream(in).trim();
            in.close();
            // Trimming first keeps stray edge blanks from making empty arguments: "  -a  b\n"
            // becomes ["-a", "b"]. The empty check is needed because splitting "" would give one
            // empty argument.
            return arguments.isEmpty() ? new String[0] : arguments.split("\\s+");
        }
        catch (IOException e)
        {
            throw new InvalidInputException("Unable to read response file " + responseFile.getPath());
        }
    }
}
