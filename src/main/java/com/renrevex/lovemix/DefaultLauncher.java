/*
 * Empty class with no members, fields or behavior of its own.
 */
package com.renrevex.lovemix;

public class DefaultLauncher {
}
