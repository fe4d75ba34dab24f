/*
 * Mirrors console messages into lastgame.log in the working directory and reads its tail back.
 * prepare empties the file at startup, and each printMessage prints to stdout or stderr and
 * appends one line; both file steps are skipped when Main.testPort is above zero. Write and read
 * failures are printed rather than thrown.
 */
package open.batoru;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class Log
{
	private static final Path FILE_PATH = Path.of("lastgame.log");
	
	public static void prepare()
	{
		if(Main.testPort > 0)
			return;
		
		try
		{
			Files.write(FILE_PATH, new byte[0], StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		}
		catch(final IOException ex)
		{
			System.err.println(ex.getMessage());
		}
	}
	
	public static void printMessage(final Exception ex)
	{
		printMessage(true, ex.getMessage());
		// The stack trace reaches stderr only; the file gets just the message.
		ex.printStackTrace();
	}
	
	public static void printMessage(final String message)
	{
		printMessage(false, message);
	}
	
	public static void printMessage(final boolean isError, final String message)
	{
		(isError ? System.err : System.out).println(message);
		logMessage(message);
	}
	
	private static void logMessage(final String message)
	{
		if(Main.testPort > 0)
			return;
		
		try
		{
			Files.writeString(FILE_PATH, message + System.lineSeparator(), StandardOpenOption.APPEND);
		}
		catch(final IOException ex)
		{
			System.err.println(ex.getMessage());
		}
	}
	
	public static List<String> readLastMessages(final int numLines)
	{
		try
		{
			// Acts as a sliding window holding at most numLines lines, so only the end of the file
			// is returned.
			final Deque<String> deque = new ArrayDeque<>(numLines);
			
			int exTraceCount = 0;
			String line;
			
			try(final BufferedReader reader = Files.newBufferedReader(FILE_PATH))
			{
				while((line = reader.readLine()) != null)
				{
					// Tab-indented lines count as stack-trace lines; only the first four after
					// each unindented line are kept, so a ten-frame trace contributes four.
					if(line.startsWith("\t"))
					{
						if(++exTraceCount > 4)
							continue;
					}
					else
						exTraceCount = 0;
					
					if(deque.size() == numLines)
						deque.removeFirst();
					
					deque.addLast(line);
				}
			}
			
			return new ArrayList<>(deque);
		}
		catch(final IOException ex)
		{
			System.err.println(ex.getMessage());
		}
		
		// Returned when the file cannot be read, for example before prepare has created it.
		return null;
	}
	
	private Log()
	{
		
	}
}
