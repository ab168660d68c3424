/*
 * Thread that drains a child process's error stream line by line. It logs each line at error level
 * and appends it to a list the caller shares. Reading as output arrives keeps a full pipe buffer
 * from stalling the child.
 */
package com.pritefen.asnap;

import com.android.ddmlib.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

final class ProcessErrorReader extends Thread
{
	private final Process process;
	private final ArrayList errorLines;

	ProcessErrorReader(asnap application,String name, Process process, ArrayList errorLines)
	{
		super(name);
		this.process=process;
		this.errorLines=errorLines;
	}

	public final void run()
	{
		final InputStreamReader isr = new InputStreamReader(this.process.getErrorStream());
		
		final BufferedReader br = new BufferedReader(isr);
        String line= null;
		try {
			// readLine returns null at end of stream, so the thread ends once the process closes
			// its error output. An IOException also ends it quietly.
			while ((line = br.readLine())!=null) 
			{
				Log.e("ASnap", line);
				errorLines.add(line);
			}
		}
		catch(IOException e) 
		{
		}
	}
}
