/*
 * Supplies message strings for the Windows OS utilities: the static initializer passes the bundle
 * name and this class to NLS.initializeMessages.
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
    
    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() { }
}
