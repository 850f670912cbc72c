/*
 * Holds one graph's axis settings as named string properties, plus an ordered map of dependent
 * variables with their labels. It copies both into, and back out of, a shared Properties under a
 * prefix. PlotSettings calls dump and restore with prefixes "graph0.", "graph1.", and so on, so
 * one Properties can carry several graphs side by side. Every getter goes through get, so an unset
 * setting reads as "". Dependent variables are written as numbered key/label pairs so that their
 * order survives the round trip.
 */
package com.ibm.rhapsody.pce.model.settings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class GraphSettings
implements IGraphSettings
{
    /**
     * The settings by name ("var1", "label1", ...); each is "" until set.
     */
    protected Properties				settings = new Properties();

    /**
     * Keys are kept in insertion order, so dump numbers the entries in plot order and restore
     * rebuilds that same order.
     */
    protected Map<String, String>	dependentVariables = new LinkedHashMap<String, String>();

    private String get( String p_name )
    {
        // The "" default makes a missing name read as empty rather than null, so callers never
        // have to check for null.
        return settings.getProperty( p_name, "" );
    }

    private void set( String p_name, String p_value )
    {
        settings.setProperty( p_name, p_value );
    }

    public String getVar1() { return get( "var1" ); }

    public void setVar1( String p_var1 ) { set( "var1", p_var1 ); }

    public String getLabel1() { return get( "label1" ); }

    public void setLabel1( String p_label1 ) { set( "label1", p_label1 ); }

    public String getMin1() { return get( "min1" ); }

    public void setMin1( String p_min1 ) { set( "min1", p_min1 ); }

    public String getMax1() { return get( "max1" ); }

    public void setMax1( String p_max1 ) { set( "max1", p_max1 ); }

    public String getNticks1() { return get( "nticks1" ); }

    public void setNticks1( String p_nticks1 ) { set( "nticks1", p_nticks1 ); }

    public String getVar2() { return get( "var2" ); }

    public void setVar2( String p_var2 ) { set( "var2", p_var2 ); }

    public String getLabel2() { return get( "label2" ); }

    public void setLabel2( String p_label2 ) { set( "label2", p_label2 ); }

    public String getMin2() { return get( "min2" ); }

    public void setMin2( String p_min2 ) { set( "min2", p_min2 ); }

    public String getMax2() { return get( "max2" ); }

    public void setMax2( String p_max2 ) { set( "max2", p_max2 ); }

    public String getNticks2() { return get( "nticks2" ); }

    public void setNticks2( String p_nticks2 ) { set( "nticks2", p_nticks2 ); }

    public String getTitle() { return get( "title" ); }

    public void setTitle( String p_title ) { set( "title", p_title ); }

    public Map<String, String> getDependentVariables()
    {
        return dependentVariables;
    }

    /**
     * Puts the settings into p_properties, their names prefixed.
     */
    void dump( Properties p_properties, String p_prefix )
    {
        // Every stored setting is copied under the prefix; with prefix "graph0." the setting var1
        // becomes "graph0.var1".
        for ( String name : settings.stringPropertyNames() )
            p_properties.setProperty( p_prefix + name, settings.getProperty( name ) );
        // Each pair's index comes from i, which is incremented only after the label is written.
        // The key and label of one entry therefore share an index: the first entry becomes
        // "graph0.dependent0.key" and "graph0.dependent0.label".
        int i = 0;
        for ( Map.Entry<String, String> dv : dependentVariables.entrySet() )
        {
            p_properties.setProperty( p_prefix + "dependent" + i + ".key", dv.getKey() );
            p_properties.setProperty( p_prefix + "dependent" + i++ + ".label", dv.getValue() );
        }
    }

    /**
     * Takes the settings put by dump.
     */
    void restore( Properties p_properties, String p_prefix )
    {
        for ( String name : p_properties.stringPropertyNames() )
        {
            // The dependent pairs and the "name" entry that PlotSettings writes under the same
            // prefix are skipped here. Without this, they would be stored as ordinary settings.
            if ( name.startsWith( p_prefix ) && !name.startsWith( p_prefix + "dependent" ) && !name.equals( p_prefix + "name" ) )
                settings.setProperty( name.substring( p_prefix.length() ), p_properties.getProperty( name ) );
        }
        // Pairs are read from index 0 upward, and reading stops at the first missing key. Entries
        // are added to the map without clearing it first.
        for ( int i = 0; p_properties.containsKey( p_prefix + "dependent" + i + ".key" ); i++ )
            dependentVariables.put( p_properties.getProperty( p_prefix + "dependent" + i + ".key" ),
                p_properties.getProperty( p_prefix + "dependent" + i + ".label" ) );
    }
}
