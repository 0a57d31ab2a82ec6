/*
 * Records a program's execution events as quoted comma-separated lines in a trace file that is
 * opened for appending, keeping all state in static fields shared by every caller. jiveBciSetup
 * sets the path, the debug flag and the batch size. jiveBciLog is the entry point: it stamps each
 * record with the running traceCounter and hands method events to jiveBciMethodLog. That method
 * pairs each Method Call with its Method Entered and holds records that carry a placeholder in
 * traceCallBuffer until an Object Initialized event fills them in. Finished records queue in
 * logQueue, writeToLog writes them to the file in batches, and jiveBciFinish writes what is left
 * plus a System End record, then closes the file.
 */
package tortevo;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Logger;

public final class ControlInjector_InMemory {

	/**
	 * Number of the last record; it starts at 1 because the System Start record uses 1, so the
	 * first event's increment gives it 2.
	 */
	private static long traceCounter = 1;

	/**
	 * Set by a buffered Method Call and never cleared; Method Entered looks into traceCallBuffer
	 * only once it is true.
	 */
	private static boolean methodCallToUpdate = false;

	public static BufferedWriter log = null;

	public static String logFilePath = "CF_Trace.csv";

	public static boolean debug = false;

	/**
	 * Batch size: writeToLog writes to the file whenever logQueue holds exactly this many records.
	 * With 3, the third queued record triggers writing all three. A value of 0 or less never
	 * matches, so records wait for jiveBciFinish.
	 */
	private static int file_write_count = 1;

	private static Queue<String> logQueue = new LinkedList<String>();

	/**
	 * Sentinel texts meaning no call or entry record is pending; the method-log paths compare
	 * against them before writing.
	 */
	private static String traceCall = "no method call data\n";
	private static String traceEnt = "no method entered data\n";

	/**
	 * Records waiting for a placeholder value, in arrival order; only an Object Initialized event
	 * empties it.
	 */
	private static ArrayList<String> traceCallBuffer = new ArrayList<String>();

	private final static Logger LOGGER = Logger.getLogger("CONTROL_LOGGER");

	public static void getCurrentMethodName() {

		// Index 0 is getStackTrace and 1 is this method, so 2 is normally the caller's frame. For
		// a caller a.b.Foo.run, details become "context = cfi,currentMethod=Foo.run".
		StackTraceElement e = Thread.currentThread().getStackTrace()[2];

		String[] classParts = e.getClassName().split("[.]");

		String className = classParts[classParts.length - 1];

		String method = className + "." + e.getMethodName();

		String details = "context = cfi," + "currentMethod=" + method;

		jiveBciLog(details, "Field Write", e.getFileName(), Thread.currentThread().getName());
	}

	/**
	 * write_count is unboxed into an int, so a null value throws NullPointerException.
	 */
	public static void jiveBciSetup(String path, String debugText, Integer write_count) {

		logFilePath = path;

		debug = Boolean.parseBoolean(debugText);

		file_write_count = write_count;
	}

	public static void jiveBciInit() {
		try {

			// The old writer is flushed and closed before the field is replaced, so its buffered
			// text reaches the file.
			if (log != null) {

				if (debug) {
					LOGGER.info("[JiveBciInit] " + "Log not null .. closing stream");
				}
				log.flush();
				log.close();
				log = null;
			}

			if (debug) {
				LOGGER.info("[JiveBciInit] " + " Log is null ... init file open");
			}

			// Append mode keeps earlier content, and every open adds another System Start record
			// numbered 1.
			log = new BufferedWriter(new FileWriter(logFilePath, true));

			if (debug) {
				LOGGER.info("[JiveBciInit] " + "Opened tracefile in path:" + logFilePath);
			}
			// Session record start
			String systemInit = "\"SYSTEM\", \"" + 1 + "\", \"SYSTEM\", \"System Start\", \"" + " " + "\" \n";

			log.write(systemInit);

			log.flush();

		} catch (IOException e) {
			// On failure log stays null, and the next batch in writeToLog tries to open the file
			// again.
			System.err.println("[JiveBciInit] " + " Error while opening fileWriter ! Cannot write the execution trace to log file!!");
			e.printStackTrace();
		}
	}

	/**
	 * The lock is on the class and is shared with the other synchronized methods, so the counter,
	 * buffer and queue change under one lock. Events that match a method event name only when case
	 * is ignored still reach jiveBciMethodLog, whose switch is case-sensitive. For example,
	 * "method call" falls into its default branch and records nothing.
	 */
	public synchronized static void jiveBciLog(String details, String event, String source, String thread) {

		String trace = "bci log - no data ";

		if (event.equalsIgnoreCase("Method Call") || event.equalsIgnoreCase("Method Entered")
				|| event.equalsIgnoreCase("Object Initialized")) {
			jiveBciMethodLog(details, event, source, thread);
		} else {
			traceCounter += 1;

			trace = "\"" + thread + "\", " + "\"" + traceCounter + "\", " + "\"" + source + "\", " + "\"" + event + "\", " + "\"" + details + "\"\n";

			if (debug) {
				LOGGER.info("[JiveBciLog]" + trace);
			}

			// A record with the object-id placeholder waits in traceCallBuffer until an Object
			// Initialized event replaces it.
			if (trace.contains("*jive_uid*")) {
				traceCallBuffer.add(trace);
			} 
			else {
				writeToLog(trace);
			}
		}
	}

	public synchronized static void jiveBciMethodLog(String details, String event, String source, String thread) {

		switch (event) {
		case "Method Call":

			traceCounter += 1;

			traceCall = "\"" + thread + "\", " + "\"" + traceCounter + "\", " + "\"" + source + "\", " + "\"" + event + "\", " + "\"" + details + "\"\n";

			// A call with a "@@@" or "*jive_uid*" placeholder is held back until a later event
			// supplies the value, and traceCall goes back to the sentinel so the following Method
			// Entered does not write it. Once set, methodCallToUpdate stays true for the rest of
			// the run.
			if (traceCall.contains("@@@") || traceCall.contains("*jive_uid*")) {
				methodCallToUpdate = true;
				traceCallBuffer.add(traceCall);
				traceCall = "no method call data\n";

			} else {
				writeToLog(traceCall);

				traceCall = "no method call data\n";

			}

			if (debug) {
				LOGGER.info("[JiveMethodBciLog] " + " Method Call - " + traceCall);
			}

			break;

		case "Method Entered":

			// Only a "@@@" entry is taken out of the buffer and filled with this event's details.
			// A "*jive_uid*" entry stays buffered and does not become traceCall.
			if (!traceCallBuffer.isEmpty() && methodCallToUpdate) {
				int index = traceCallBuffer.size() - 1;
				if (traceCallBuffer.get(index).contains("@@@")) {
					traceCall = traceCallBuffer.remove(index).replace("@@@", details);
				}
			}

			traceCounter += 1;

			traceEnt = "\"" + thread + "\", " + "\"" + traceCounter + "\", " + "\"" + source + "\", " + "\"" + event + "\", " + "\"" + details + "\"\n";

			if (debug) {
				LOGGER.info(" [JiveMethodBciLog] " + " Method Entered - " + traceEnt);
			}

			// An entry whose details are only the placeholder is buffered together with the
			// pending call, which may be the sentinel; Object Initialized later skips a sentinel.
			if (details.equalsIgnoreCase("*jive_uid*")) {
				traceCallBuffer.add(traceCall);
				traceCallBuffer.add(traceEnt);

				break;
			} else {
				// Otherwise the call is written before its entry, and both are reset, so each pair
				// is written once.
				if (traceCall.equalsIgnoreCase("no method call data\n"))
					LOGGER.info("[JiveMethodBciLog] " + " No Method Call data");
				else {
					writeToLog(traceCall);
				}

				if (traceEnt.equalsIgnoreCase("no method entered data\n"))
					LOGGER.info("[JiveMethodBciLog] " + " No Method Entered data");
				else {
					writeToLog(traceEnt);
				}

				traceCall = "no method call data\n";
				traceEnt = "no method entered data\n";

			}		
			break;

		case "Object Initialized":

			// Built with number 0 and used only in debug output; it is not written, and this event
			// does not advance the counter.
			String traceObjInit = "\"" + thread + "\", " + "\"" + 0 + "\", " + "\"" + source + "\", " + "\"" + event + "\", " + "\"" + details + "\"\n";
			if (debug) {
				LOGGER.info("**Method Call in Obj init - " + traceCall);
				LOGGER.info("**Method Entered in Obj init - " + traceEnt);
			}

			// Resolve the buffered traces with the initialized object's id and flush them
			Iterator<String> it = traceCallBuffer.iterator();
			
			// Each record is removed, has all of its "@@@" or, failing that, all of its
			// "*jive_uid*" replaced by details, and is queued in order. A record holding both
			// keeps its "*jive_uid*".
			while (it.hasNext()) {
				String trace = it.next();
				it.remove();
				if (trace.contains("@@@")) {
					trace = trace.replace("@@@", details);
				}
				else if (trace.contains("*jive_uid*"))
				{
					trace = trace.replace("*jive_uid*", details);
				}
				if (debug)
				{
					LOGGER.info("#Method trace  - " + trace);
					LOGGER.info("#Obj init Sample trace not written to file- " + traceObjInit);
				}
				if (trace.equalsIgnoreCase("no method call data\n"))
				{
					LOGGER.info("[JiveMethodBciLog] " + " No Method Call data");
					continue;
				}
				writeToLog(trace);
				
			}

			break;
		default:
			break;

		}

	}

	// Writing log to the file session
	
	private synchronized static void writeToLog(String trace) {

		// Records reach the file only when the queue size equals file_write_count.
		logQueue.add(trace);

		if (logQueue.size() == file_write_count) {
			if (debug) {
				LOGGER.info("[WriteToLog] " + " Flushing the Queue to File");
			}

			try {

				if (log == null) {
					jiveBciInit();
				}

				// A trace file that could not be opened leaves log null, and the records are dropped.
				while (logQueue.size() > 0) {
					String tr = logQueue.poll();
					if (tr != null && log != null) {
						log.write(tr);
					}
				}

				if (log != null) {
					log.flush();
				}

				if (debug) {
					LOGGER.info("[WriteToLog] " + " Flushing Completed");
				}

			} catch (IOException e) {
				// After a failure the file is reopened and only this call's record is written
				// again; records already polled from the queue are not re-added.
				jiveBciInit();

				try {

					if (log != null) {
						log.write(trace);
						log.flush();
					}

				} catch (IOException e1) {
					System.err.println("Error in appending to File !");
					e1.printStackTrace();
				}

			}

		}

	}

	public synchronized static void jiveBciFinish() {
		try {

			// Opening the file here means that a finish with no earlier output still produces a
			// System Start and a System End record.
			if (log == null) {
				jiveBciInit();
			}

			while (logQueue.size() > 0) {
				String tr = logQueue.poll();
				if (tr != null && log != null) {
					log.write(tr);
				}
			}

			if (log != null) {
				log.flush();

				// System End takes the next number: if the last event was 41, it gets 42.
				traceCounter += 1;
				
				String systemEnd = "\"SYSTEM\", " + "\"" + traceCounter + "\", " + "\"SYSTEM\", " + "\"System End\", " + "\" \" " + "\n";

				log.write(systemEnd);
				log.flush();
				log.close();
				// With log null, a later jiveBciInit or writeToLog starts a new session.
				log = null;
			}

		} catch (IOException e) {
			System.err.println("Error in Closing File Stream!");
			e.printStackTrace();
		}

	}

}
