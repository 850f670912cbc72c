/*
 * The type of a variable; IMPLICIT is where both Variable and UnifiedVariable start.
 */
package com.ibm.rhapsody.pce.core;

public enum TypeKind
{
    IMPLICIT, INTEGER, REAL, COMPLEX, BOOLEAN
}
