package com.ibm.rhapsody.pce.model;

import com.ibm.rhapsody.pce.core.PCEError;
import com.telelogic.rhapsody.core.IRPModelElement;

/**
 * A host model element that cannot be turned into the evaluator's data.
 */
public class UnsupportedElementError
extends PCEError
{
    public UnsupportedElementError( IRPModelElement p_element )
    {
        super( "The element " + p_element.getName() + " cannot be used.", p_element );
    }
}
