/*
 * A causal constraint property keeps its constraints in the order they were added and gives each
 * parameter a direction from them.
 */
package com.ibm.rhapsody.pce.core;

import java.util.LinkedList;
import java.util.ListIterator;

public class CausalConstraintProperty
extends ConstraintProperty
implements ICausalConstraintProperty
{
    protected LinkedList<ICausalConstraint>	causalConstraint = new LinkedList<ICausalConstraint>();

    public CausalConstraintProperty( String p_name )
    {
        super( p_name );
    }

    public ListIterator<ICausalConstraint> getCausalConstraint()
    {
        return causalConstraint.listIterator();
    }

    public void addCausalConstraint( ICausalConstraint p_causalConstraint )
    {
        causalConstraint.add( p_causalConstraint );
    }

    /**
     * A parameter assigned by one of the constraints is an output, every other one an input.
     */
    public void determineParameterDirections( Evaluator p_evaluator )
    {
        for ( IVariable p : parameter )
        {
            DirectionKind directionKind = DirectionKind.IN;
            // Every constraint is checked, so a parameter that any constraint assigns ends up OUT;
            // with "y = 2*x", y is OUT and x is IN.
            for ( ICausalConstraint c : causalConstraint )
            {
                if ( p.getName().equals( c.getOutputName() ) )
                    directionKind = DirectionKind.OUT;
            }
            p.setDirectionKind( directionKind );
        }
        // Asks the evaluator for this property's causal evaluator; the returned value isn't used
        // here.
        p_evaluator.getCausalEvaluator( this );
    }
}
