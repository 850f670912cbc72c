/*
 * Keeps the graphs of a view by name, in insertion order, and converts them to one Properties text
 * and back. dump gives each graph a prefix "graphN.", writes its name under "graphN.name", and
 * lets GraphSettings write the rest. restore parses such text, discards the current graphs, and
 * rebuilds them in index order. It stops at the first index that has no name.
 */
package com.ibm.rhapsody.pce.model.settings;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The named graphs of a constraints view, kept in the model as one string.
 */
public class PlotSettings
{
    protected Map<String, GraphSettings>	graphs = new LinkedHashMap<String, GraphSettings>();

    public Set<String> getGraphNames()
    {
        // This is the map's live key view in insertion order, so removing a name through it also
        // removes that graph.
        return graphs.keySet();
    }

    public GraphSettings getGraph( String p_name )
    {
        return graphs.get( p_name );
    }

    public void addGraph( String p_name, GraphSettings p_graph )
    {
        // Adding an existing name replaces that graph but keeps its original position in the
        // order.
        graphs.put( p_name, p_graph );
    }

    public String dump()
    {
        Properties properties = new Properties();
        int i = 0;
        for ( Map.Entry<String, GraphSettings> graph : graphs.entrySet() )
        {
            String prefix = "graph" + i++ + ".";
            properties.setProperty( prefix + "name", graph.getKey() );
            graph.getValue().dump( properties, prefix );
        }
        StringWriter writer = new StringWriter();
        try
        {
            // Properties.store also writes a timestamp comment line, so two dumps of identical
            // settings can differ as text.
            properties.store( writer, null );
        }
        catch ( IOException e )
        {
            // a StringWriter does not fail
        }
        return writer.toString();
    }

    public void restore( String p_settings )
    {
        Properties properties = new Properties();
        try
        {
            properties.load( new StringReader( p_settings ) );
        }
        catch ( IOException e )
        {
            // a StringReader does not fail
        }
        // Clearing first makes restore a replacement, not a merge. Text with no "graph0.name"
        // leaves no graphs at all.
        graphs.clear();
        for ( int i = 0; properties.containsKey( "graph" + i + ".name" ); i++ )
        {
            GraphSettings graph = new GraphSettings();
            graph.restore( properties, "graph" + i + "." );
            graphs.put( properties.getProperty( "graph" + i + ".name" ), graph );
        }
    }
}
