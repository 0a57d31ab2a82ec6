/*
 * Records execution events as quoted comma-separated lines, appending each one to a trace file and
 * also sending it over a TCP connection, with all state in static fields. jiveBciSetup stores the
 * path, debug flag, batch size, host and port, and jiveBciInit opens the file and, if none is
 * open, the socket. jiveBciLog numbers each event and hands method events to jiveBciMethodLog,
 * which pairs calls with entries and buffers records that carry placeholders until an Object
 * Initialized event fills them in. writeToLog sends queued records to both outputs in batches, and
 * jiveBciFinish sends the rest plus a System End record, then closes both.
 */
package tortevo;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Logger;

public final class ControlInjector_InMemory_Socket {

	/**
	 * Number of the last record; System Start uses 1, so events begin at 2.
	 */
	private static long traceCounter = 1;

	private static boolean methodCallToUpdate = false;

	public static BufferedWriter log = null;
	public static String logFilePath = "CF_Trace.csv";
	public static boolean debug = false;
	/**
	 * Batch size: writeToLog sends the queue when its size equals this. With 5, every fifth record
	 * sends five; 0 or less waits for jiveBciFinish.
	 */
	private static int file_write_count = 1;

	/**
	 * Read only when jiveBciInit opens a connection; the defaults reach port 5000 on the local
	 * machine.
	 */
	private static int ServerSocketPortNumber = 5000;
	private static String ServerSocketHostName = "127.0.0.1";

	private static Queue<String> logQueue = new LinkedList<String>();

	private static String traceCall = "no method call data\n";
	private static String traceEnt = "no method entered data\n";

	private static ArrayList<String> traceCallBuffer = new ArrayList<String>();

	private final static Logger LOGGER = Logger.getLogger("CONTROL_LOGGER");

	/**
	 * Connection and its stream; every record written to the file in a batch is also sent here.
	 */
	private static Socket logSocket = null;
	private static DataOutputStream logSocketOut = null;

	public static void getCurrentMethodName() {

		// Frame 2 is normally the caller, so a.b.Foo.run yields "currentMethod=Foo.run" in the
		// details.
		StackTraceElement e = Thread.currentThread().getStackTrace()[2];

		String[] classParts = e.getClassName().split("[.]");

		String className = classParts[classParts.length - 1];

		String method = className + "." + e.getMethodName();

		String details = "context = cfi," + "currentMethod=" + method;

		jiveBciLog(details, "Field Write", e.getFileName(), Thread.currentThread().getName());

	}

	/**
	 * write_count and port are unboxed, so null throws NullPointerException. A new host and port
	 * take effect only at the next jiveBciInit that finds no open socket.
	 */
	public static void jiveBciSetup(String path, String debugText, Integer write_count, String host, Integer port) {

		logFilePath = path;

		debug = Boolean.parseBoolean(debugText);

		file_write_count = write_count;

		ServerSocketHostName = host;
		ServerSocketPortNumber = port;
	}

	public static void jiveBciInit() {

		try {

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

			// Append mode keeps earlier content. The System Start record below goes to the file
			// only, not to the socket.
			log = new BufferedWriter(new FileWriter(logFilePath, true));

			if (debug) {
				LOGGER.info("[JiveBciInit] " + "Opened tracefile in path:" + logFilePath);
			}

			// Session record start
			String systemInit = "\"SYSTEM\", \"" + 1 + "\", \"SYSTEM\", \"System Start\", \"" + " " + "\" \n";

			log.write(systemInit);

			log.flush();

		} catch (IOException e) {
			System.err.println("[JiveBciInit] " + " Error while opening fileWriter ! Cannot write the execution trace to log file!!");
			e.printStackTrace();
		}

		try {

			// A connection opens only when none exists, so the reinit in writeToLog's error path
			// keeps the current socket.
			if (logSocket == null) {
				logSocket = new Socket(ServerSocketHostName, ServerSocketPortNumber);

				if (logSocket == null) {
					System.out.println("Connected : null");
				} else {
					System.out.println("Connected : " + logSocket.isConnected());
				}

				logSocketOut = new DataOutputStream(logSocket.getOutputStream());
			}

		} catch (Exception e) {
			// If the Socket constructor throws, logSocket stays null and the next init tries
			// again. If it connects but getOutputStream fails, logSocket is set and logSocketOut
			// stays null, so later records go to the file only.
			System.err.println("[JiveBciInit] " + " Error while opening Socket connection ! Unknown host exception");
			e.printStackTrace();
		}

	}

	public synchronized static void jiveBciLog(String details, String event, String source, String thread) {

		String trace = "bci log - no data ";

		// The switch in jiveBciMethodLog is case-sensitive, so an event such as "method entered"
		// passes this test but records nothing there.
		if (event.equalsIgnoreCase("Method Call") || event.equalsIgnoreCase("Method Entered")
				|| event.equalsIgnoreCase("Object Initialized")) {
			jiveBciMethodLog(details, event, source, thread);
		} else {
			traceCounter += 1;

			trace = "\"" + thread + "\", " + "\"" + traceCounter + "\", " + "\"" + source + "\", " + "\"" + event + "\", " + "\"" + details + "\"\n";

			if (debug) {
				LOGGER.info("[JiveBciLog]" + trace);
			}

			// A record holding the object-id placeholder is buffered until an Object Initialized
			// event replaces it.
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

			// A call with a placeholder is held back until a later event supplies the value, and
			// traceCall goes back to the sentinel so the following Method Entered does not send it.
			// Once set, methodCallToUpdate stays true for the rest of the run.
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

			// Only a "@@@" entry is removed and filled with this event's details. A "*jive_uid*"
			// entry stays buffered and does not become traceCall.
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
			// pending call, which may be the sentinel that Object Initialized skips.
			if (details.equalsIgnoreCase("*jive_uid*")) {
				traceCallBuffer.add(traceCall);
				traceCallBuffer.add(traceEnt);
				break;
			} 
			else {
				// Otherwise the call is sent before its entry, and both are reset, so each pair
				// goes out once.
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

			// Numbered 0 and shown only in debug output; it is not sent, and the counter does not
			// advance.
			String traceObjInit = "\"" + thread + "\", " + "\"" + 0 + "\", " + "\"" + source + "\", " + "\"" + event + "\", " + "\"" + details + "\"\n";
			if (debug) {
				LOGGER.info("**Method Call in Obj init - " + traceCall);
				LOGGER.info("**Method Entered in Obj init - " + traceEnt);
			}

			// Resolve the buffered traces with the initialized object's id and flush them
			Iterator<String> it = traceCallBuffer.iterator();

			// Buffered records leave in arrival order, each getting all "@@@" or, failing that,
			// all "*jive_uid*" replaced by details.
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

				if (debug) {
					LOGGER.info("#Method trace  - " + trace);
					LOGGER.info("#Obj init Sample trace not written to file- " + traceObjInit);
				}

				if (trace.equalsIgnoreCase("no method call data\n"))
				{
					LOGGER.info("[JiveMethodBciLog] "	+ " No Method Call data");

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

		// Records are queued first and leave only when the queue size equals file_write_count.
		logQueue.add(trace);

		if (logQueue.size() == file_write_count) {
			if (debug) {
				LOGGER.info("[WriteToLog] " + " Flushing the Queue to File");
			}

			try {

				if (log == null) {
					jiveBciInit();
				}

				// A trace file or connection that could not be opened is null and skipped.
				while (logQueue.size() > 0) {
					// Each record goes to the file and then to the socket, in queue order.
					String tr = logQueue.poll();
					if (tr != null && log != null) {
						log.write(tr);
					}
					if (tr != null && logSocketOut != null) {
						// writeUTF sends a two-byte length followed by modified UTF-8, so a reader
						// can take each record with readUTF; a record over 65535 encoded bytes
						// throws and lands in the catch below.
						logSocketOut.writeUTF(tr);
					}
				}

				if (log != null) {
					log.flush();
				}
				if (debug) {
					LOGGER.info("[WriteToLog] " + " Flushing Completed");
				}

			} catch (IOException e) {
				// The file is reopened but the socket is kept, and only this call's record is
				// resent to both; records already polled stay lost, and a second failure is only
				// printed.
				jiveBciInit();
				try {

					if (log != null) {
						log.write(trace);
					}

					if (logSocketOut != null) {
						logSocketOut.writeUTF(trace);
					}

					if (log != null) {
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

			// Opening here also connects the socket if none is open, so the remaining records and
			// System End can be sent.
			if (log == null) {
				jiveBciInit();
			}

			while (logQueue.size() > 0) {
				String tr = logQueue.poll();
				if (tr != null && log != null) {
					log.write(tr);
				}
				if (tr != null && logSocketOut != null) {
					logSocketOut.writeUTF(tr);
				}
			}

			// The socket is closed only inside this block, so if the file never opened, the
			// connection stays open.
			if (log != null) {
				log.flush();

				traceCounter += 1;
				
				String systemEnd = "\"SYSTEM\", " + "\"" + traceCounter + "\", " + "\"SYSTEM\", " + "\"System End\", "	+ "\" \" " + "\n";

				log.write(systemEnd);

				if (logSocketOut != null) {
					// System End goes to both outputs, though the socket never received a System
					// Start record.
					logSocketOut.writeUTF(systemEnd);

					logSocketOut.flush();

					// Closing this stream also closes the socket under it.
					logSocketOut.close();

					// A later init connects again.
					logSocket = null;
					logSocketOut = null;
				}

				log.flush();
				log.close();
				log = null;
			}

		} catch (IOException e) {
			System.err.println("Error in Closing File Stream!");
			e.printStackTrace();
		}

	}

}
