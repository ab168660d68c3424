/*
 * Thread that drains a child process's standard output line by line. It logs each line at debug
 * level and appends it to a list the caller shares. Reading as output arrives keeps a full pipe
 * buffer from stalling the child.
 */
package com.pritefen.asnap;

import com.android.ddmlib.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class ProcessOutputReader extends Thread
{
	private final Process process;
	private final ArrayList outputLines;
	
	
	ProcessOutputReader(asnap application,String name, Process process, ArrayList outputLines)
	{
		super(name);
		this.process=process;
		this.outputLines=outputLines;
	}

	public final void run()
	{
		final InputStreamReader isr = new InputStreamReader(this.process.getInputStream());
		final BufferedReader br = new BufferedReader(isr);
		String line = null;
		try 
		{
			// readLine returns null at end of stream, so the thread ends once the process closes
			// its output. An IOException also ends it quietly.
			while ((line = br.readLine())!=null) 
			{
				Log.d("ASnap", line);
				outputLines.add(line);
			}
		}
		catch(IOException e) 
		{
		}
	}
}
