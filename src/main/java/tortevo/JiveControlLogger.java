/*
 * Routes the records of the CONTROL_LOGGER logger, which both ControlInjector classes use, to a
 * text file instead of the console.
 */
package tortevo;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class JiveControlLogger {

	private static FileHandler jiveControlLogFileTxt;
	private static SimpleFormatter formatterTxt;
	public static void setup() {
		// get the control logger to configure it
		Logger logger = Logger.getLogger("CONTROL_LOGGER");
		// Records no longer reach the root logger's handlers.
		logger.setUseParentHandlers(false);

		try {
			// %u adds a unique number when the file name is already in use, and false starts the
			// file empty.
			jiveControlLogFileTxt = new FileHandler("ControlLog%u.log", false);
		} catch (SecurityException e) {
			System.out.println("Error in opening txt log file: " + e.getMessage() + "\n due to "
					+ (e.getCause() != null ? e.getCause().getMessage() : null));
			jiveControlLogFileTxt = null;
			e.printStackTrace();
		} catch (IOException e) {
			jiveControlLogFileTxt = null;
			System.out.println("Error in opening txt log file: " + e.getMessage() + "\n due to "
					+ (e.getCause() != null ? e.getCause().getMessage() : null));
			e.printStackTrace();
		}

		if (jiveControlLogFileTxt == null) {
			System.out.println("Jive will be Logging to Console");
		}

		if (jiveControlLogFileTxt != null) {
		// Only the first handler is checked, and it is removed if it writes to the console.
		Handler[] handlers = logger.getHandlers();
		if (handlers.length > 0 && handlers[0] instanceof ConsoleHandler) {
			logger.removeHandler(handlers[0]);
		}
		}

		formatterTxt = new SimpleFormatter();
		// If the file failed to open, no handler is added. Each call to setup adds another file
		// handler.
		if (jiveControlLogFileTxt != null) {
			jiveControlLogFileTxt.setFormatter(formatterTxt);
			logger.addHandler(jiveControlLogFileTxt);
		}

	}

}
