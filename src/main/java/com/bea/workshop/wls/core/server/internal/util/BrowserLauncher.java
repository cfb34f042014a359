package com.bea.workshop.wls.core.server.internal.util;

import java.io.IOException;

public class BrowserLauncher
{
    private static final String WIN_ID = "Windows";
    private static final String WIN_PATH = "rundll32";
    private static final String WIN_FLAG = "url.dll,FileProtocolHandler";
    private static final String UNIX_PATH = "netscape";
    private static final String UNIX_FLAG = "-remote openURL";


    /**
     * Windows opens the URL through rundll32 and returns without waiting. Other systems try three
     * command lines in order, and IOException is thrown only after all of them fail.
     */
    public static void displayURL( String url )
            throws IOException
    {
      boolean windows = isWindowsPlatform();
      String cmd = null;
      if( windows )
      {
        if( cmd == null )
          cmd = WIN_PATH + " " + WIN_FLAG + " " + url;

        Runtime.getRuntime().exec( cmd );
        return;
      }
      else
      {
        // assume Unix or Linux
      }

      if( ( cmd != null && tryLinuxBrowser( cmd, false ) ) )
        return;

      cmd = UNIX_PATH + " " + UNIX_FLAG + "(" + url + ")";
      // Only this attempt waits for the exit code, so a nonzero exit moves on to launching the
      // browser directly with the URL.
      if( tryLinuxBrowser( cmd, true ) )
        return;

      cmd = UNIX_PATH + " " + url;
      if( tryLinuxBrowser( cmd, false ) )
        return;

      cmd = "htmlview " + url;
      if( tryLinuxBrowser( cmd, false ) )
        return;

      throw new IOException( "Could not locate a web browser." );
    }


    /**
     * trys to start up a given browser command line.
     * <p>
     * 
     * @param command
     *            the command line to start up the browser with
     * @param wait
     *            specify whether we should wait before returning
     * @return true if successful, false otherwise
     */
    private static boolean tryLinuxBrowser( final String command,
                                            final boolean wait )
    {
      try
      {
        // Without waiting, success means only that the process started. A failure to start, such
        // as a missing executable, is caught and returns false.
        Process p = Runtime.getRuntime().exec( command );
        if( !wait )
          return true;

        int exitCode = p.waitFor();
        if( exitCode == 0 )
          return true;
        else
          return false;
      }
      catch( Throwable ex )
      {
        return false;
      }
    }


    public static boolean isWindowsPlatform()
    {
      // Ensure Windows binary platform
      String os = System.getProperty( "os.name" );
      // A missing "os.name" property counts as non-Windows.
      if( os != null && os.startsWith( WIN_ID ) )
        return true;
      else
        return false;
    }
}
