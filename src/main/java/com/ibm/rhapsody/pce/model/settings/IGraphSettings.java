package com.ibm.rhapsody.pce.model.settings;

import java.util.Map;

/**
 * A graph: its axes (var1, and var2 for a surface: variable keys, "" none, "time" time; label,
 * min, max and number of points each), its dependent variables with their labels, and its title.
 */
public interface IGraphSettings
{
    String getVar1();

    void setVar1( String p_var1 );

    String getLabel1();

    void setLabel1( String p_label1 );

    String getMin1();

    void setMin1( String p_min1 );

    String getMax1();

    void setMax1( String p_max1 );

    String getNticks1();

    void setNticks1( String p_nticks1 );

    String getVar2();

    void setVar2( String p_var2 );

    String getLabel2();

    void setLabel2( String p_label2 );

    String getMin2();

    void setMin2( String p_min2 );

    String getMax2();

    void setMax2( String p_max2 );

    String getNticks2();

    void setNticks2( String p_nticks2 );

    /**
     * The dependent variables' keys with their labels, in plot order.
     */
    Map<String, String> getDependentVariables();

    String getTitle();

    void setTitle( String p_title );
}
