/*
 * Starts external processes through Runtime.exec, optionally holding each launch until enough swap
 * is free. Both overloads share one gate: while the minimum is non-negative they poll
 * UnixSystem.getSwapFree, waiting on the class monitor between polls, and throw an IOException
 * when swap stays low.
 */
package com.dalsaro.st.util;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

import javaunix.UnixSystem;

import org.apache.log4j.Logger;

public class CommandExecuter
{

    private static final int WAIT_INTERVAL = 1000;
    private static final int MAX_WAIT_ATTEMPTS = 5;

    private static final Logger logger = Logger.getLogger( CommandExecuter.class );

    /**
     * A negative value, the default, turns the swap check off.
     */
    private static long minimumSwapSpace = -1;
    
    public static void setMinimumSwapSpace(long amount)
    {
	minimumSwapSpace = amount;
    }

    public synchronized static Process exec (String[] cmdarray, java.lang.String[] envp, File dir) throws IOException
    {
	int waitAttempts = 0;
	while((minimumSwapSpace >= 0))
	{
	    long freeSwap = UnixSystem.getSwapFree();
	    // A reading of -1 lets the launch go ahead instead of waiting.
	    if (freeSwap == -1 || freeSwap >= minimumSwapSpace)
	    {
		break;
	    }
	    // The post-increment allows five one-second waits, for counts 0 to 4; the sixth low
	    // reading throws.
	    if (waitAttempts++ >= MAX_WAIT_ATTEMPTS)
	    {
		throw new IOException ("Minimum free swap not available.");
	    }
	    logger.warn("Waiting for "+minimumSwapSpace + " bytes of swap (" + freeSwap + ")");
	    try
	    {
		// Legal because the synchronized static method holds this monitor; wait releases it,
		// letting other callers enter meanwhile.
		CommandExecuter.class.wait(WAIT_INTERVAL);
	    }
	    catch(InterruptedException ex)
	    {
		Thread.currentThread().interrupt();
		throw new InterruptedIOException("Interrupted while waiting for swap.");
	    }
	}
	// Wakes one other caller waiting in either overload so it re-checks swap before its own
	// timeout.
	CommandExecuter.class.notify();
	return (Runtime.getRuntime().exec(cmdarray, envp, dir));
    }
    public synchronized static Process exec (String cmd, java.lang.String[] envp, File dir) throws IOException
    {
	int waitAttempts = 0;
	while((minimumSwapSpace >= 0))
	{
	    long freeSwap = UnixSystem.getSwapFree();
	    if (freeSwap == -1 || freeSwap >= minimumSwapSpace)
	    {
		break;
	    }
	    if (waitAttempts++ >= MAX_WAIT_ATTEMPTS)
	    {
		throw new IOException ("Minimum free swap not available.");
	    }
	    logger.warn("Waiting for "+minimumSwapSpace + " bytes of swap (" + freeSwap + ")");
	    try
	    {
		CommandExecuter.class.wait(WAIT_INTERVAL);
	    }
	    catch(InterruptedException ex)
	    {
		Thread.currentThread().interrupt();
		throw new InterruptedIOException("Interrupted while waiting for swap.");
	    }
	}
	CommandExecuter.class.notify();
	return (Runtime.getRuntime().exec(cmd, envp, dir));
    }               
}
