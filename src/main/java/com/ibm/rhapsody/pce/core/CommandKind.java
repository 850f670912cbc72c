/*
 * The commands a unified variable can carry; variables that are bound together must share the same
 * command.
 */
package com.ibm.rhapsody.pce.core;

public enum CommandKind
{
    BLANK, FIX, MINIMIZE, MAXIMIZE, INDEPENDENT
}
