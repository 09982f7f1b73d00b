package server.framework;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Utils {
	
	/**
	 * Returns the current time on format HH:mm:ss [yyyy-MM-dd].
	 */
	public static String getCurrentTime() 
	{	
		Date date = new Date();														 // The current date (and time)
		// A new SimpleDateFormat per call, as that class is not thread-safe. Quoted brackets are
		// literal text, and HH is the 24-hour clock, so 2 pm shows as 14.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss '['yyyy-MM-dd']'"); // The format of the stamp
		return format.format(date);
	}

	

	/**
	 * Prints the message to error or text out, prefixed
	 * with the current time stamp.
	 * @param message the message to print.
	 * @param toErr whether to print to error
	 */
	public static void printTimeStampedInfo(String message, boolean toErr) 
	{		
		// Both branches print the same stamped line; only the target stream differs.
		if (!toErr)
			System.out.println(getCurrentTime() + ": " + message);
		else
			System.err.println(getCurrentTime() + ": " + message);
	}
	
	/**
	 * Prints the message to text out, prefixed
	 * with the current time stamp.
	 * @param message the message to print.
	 */
	public static void printTimeStampedInfo(String message) 
	{		
		printTimeStampedInfo(message, false);
	}
}
