/*
 * Stand-in for the host platform's ExternalizableDictionary, which no registry serves: a plain
 * Dictionary shared by the ResourceManager and this bundle through the system bundle's exports.
 */
package com.zalnoren.util.io;

import java.util.Hashtable;

public class ExternalizableDictionary extends Hashtable {
}
