/*
 * Supplies message strings for the Windows OS utilities: the static initializer passes the bundle
 * name and this class's Class object to NLS.initializeMessages.
 */
package com.zalnoren.util.os.win;

import com.zalnoren.util.propertiesfile.NLS;

public class Messages extends NLS
{
    private static final String BUNDLE_NAME = "com.zalnoren.util.os.win.messages";//$NON-NLS-1$

    public static String	NO_PROCESS;
    public static String	NO_TASK;
    public static String	PID_INVALID;
    public static String	ERR_ULE;
    
    static Class messagesClass;
    static {
        // Resolves the Class only while messagesClass is null, then caches it in that field.
        NLS.initializeMessages(BUNDLE_NAME,
                messagesClass == null
                ? (messagesClass = loadClass(
                "com.zalnoren.util.os.win.Messages"))
                : messagesClass);
    }

    private Messages() { }
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // A static initializer cannot throw checked exceptions, so a failed lookup is rethrown
            // as an Error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
