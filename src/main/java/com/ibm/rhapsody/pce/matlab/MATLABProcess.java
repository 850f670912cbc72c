package com.ibm.rhapsody.pce.matlab;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The MATLAB console, started with MATLAB_EXE_PATH and driven over its standard streams. The
 * reader and writer given to the adaptor speak a line protocol: a line ending in ';' runs with no
 * reply; any other non-empty line is a query answered by one line. Each query is sent wrapped (in
 * eval, so that even a syntax error does not stop the line) so that the console prints a numbered
 * marker, the value and the marker again; the reader skips to the markers of the last query and
 * joins the lines between them, so console noise (prompts, error text, replies never read) does
 * not reach the adaptor.
 */
public class MATLABProcess
{
    private static final String	MARKER = "xpceReply";

    protected Process			process;

    protected Writer				input;

    protected BufferedReader		reader;

    protected BufferedWriter		writer;

    /**
     * Number of queries sent; the reply to the last one is marked with it.
     */
    protected int					queries = 0;

    /**
     * Starts the console; false when MATLAB_EXE_PATH is unset or the process can't start.
     */
    public boolean initializeMATLAB()
    {
        String path = System.getProperty( "MATLAB_EXE_PATH" );
        if ( path == null )
            path = System.getenv( "MATLAB_EXE_PATH" );
        if ( path == null )
            return false;

        try
        {
            process = new ProcessBuilder( path, "-nodesktop", "-nosplash" )
                .redirectError( ProcessBuilder.Redirect.INHERIT ).start();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            return false;
        }
        input = new OutputStreamWriter( process.getOutputStream() );
        reader = new ReplyReader();
        writer = new CommandWriter();
        return true;
    }

    public BufferedReader getReader()
    {
        return reader;
    }

    public BufferedWriter getWriter()
    {
        return writer;
    }

    /**
     * Ends the process, so that an exchange waiting on it ends too.
     */
    public void cancel()
    {
        if ( process != null )
            process.destroy();
    }

    /**
     * Asks the console to exit and waits for it to end.
     */
    public void finalizeMATLAB()
    {
        try
        {
            input.write( "exit\n" );
            input.flush();
        }
        catch ( IOException e )
        {
            // already ended
        }

        try
        {
            process.waitFor();
        }
        catch ( InterruptedException e )
        {
            process.destroy();
        }
    }

    /**
     * Nothing to do around a run: replies are matched to their queries by number, so nothing left
     * from an earlier run is read in this one.
     */
    public void startExecution()
    {
    }

    public void stopExecution()
    {
    }

    private String replyMarker( int query )
    {
        return MARKER + query;
    }

    /**
     * Collects what the adaptor writes up to newLine and sends it as one console line.
     */
    private class CommandWriter
    extends BufferedWriter
    {
        private StringBuilder	line = new StringBuilder();

        CommandWriter()
        {
            super( input );
        }

        @Override
        public void write( int c )
        {
            line.append( (char)c );
        }

        @Override
        public void write( char[] cbuf, int off, int len )
        {
            line.append( cbuf, off, len );
        }

        @Override
        public void write( String s, int off, int len )
        {
            line.append( s, off, off + len );
        }

        @Override
        public void newLine()
        throws IOException
        {
            String cmd = line.toString().trim();
            line.setLength( 0 );
            if ( cmd.length() == 0 )
                return;

            if ( !cmd.endsWith( ";" ) )
            {
                String printMarker = "disp('" + replyMarker( ++queries ) + "'); ";
                cmd = printMarker + "try, disp(eval('" + cmd.replace( "'", "''" ) + "')); catch, end; " + printMarker;
            }
            input.write( cmd + "\n" );
        }
    }

    /**
     * Reads the console's output up to the markers of the last query and returns the lines
     * between them as one; null when the console has ended.
     */
    private class ReplyReader
    extends BufferedReader
    {
        ReplyReader()
        {
            super( new InputStreamReader( process.getInputStream() ) );
        }

        @Override
        public String readLine()
        throws IOException
        {
            String marker = replyMarker( queries );
            String line;
            while ( (line = next()) != null && !line.equals( marker ) )
                ;

            StringBuilder value = new StringBuilder();
            while ( (line = next()) != null && !line.equals( marker ) )
                if ( line.length() > 0 )
                    value.append( value.length() > 0 ? " " : "" ).append( line );
            return line == null ? null : value.toString();
        }

        /**
         * The next output line without the console's prompts.
         */
        private String next()
        throws IOException
        {
            String line = super.readLine();
            return line == null ? null : line.replaceFirst( "^(\\s*>>)+", "" ).trim();
        }
    }
}
