package org.valletia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
*** File utilities
**/

public class FileTools
{

    /**
    *** Reads the stream to its end (the stream is not closed)
    *** @return The bytes read
    **/
    public static byte[] readStream(InputStream in)
        throws IOException
    {
        return (in != null)? in.readAllBytes() : new byte[0];
    }

    /**
    *** Returns true if the path names an existing regular file
    **/
    public static boolean isFile(String path)
    {
        return !StringTools.isBlank(path) && (new File(path)).isFile();
    }

}
