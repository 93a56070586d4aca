package bratavio.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Agent used to collect log files from Bratavio components. Sends the
 * local log files through the given socket and moves them to the backup
 * directory.
 * 
 * 
 */

public class LogAgent extends Agent implements Runnable {
	Socket socket;
	Object inst;

	/**
	 * Set the socket used to communicate with receiver and information.
	 * 
	 * @param s
	 *            Socket accessible to receiver.
	 * @param i
	 *            Information from agent.
	 */
	public void setVars(Socket s, Object i) {
		socket = s;
		inst = i;
	}

	/**
	 * Send every log file and move it to the backup directory.
	 */
	public void run() {
		// Stream layout: for each log, int 1 (system) or int 2 plus two strings, then each byte as
		// an int, then -1. After all logs comes a final int 0.
		OutputStream os = null;
		ObjectOutputStream output = null;
		try {
			os = socket.getOutputStream();
			output = new ObjectOutputStream(os);

			File directory = new File("./logs/");
			// If ./logs is missing, listFiles returns null. The NullPointerException branch below
			// still sends the closing 0.
			File[] files = directory.listFiles();
			int fileCount = files.length;
			System.out.println(fileCount);

			// Make the backup directory.
			File backup = new File("./logs/backup");
			backup.mkdir();

			for (int i = 0; i < fileCount; i++) {
				File temp = files[i];
				String fileName = temp.getName();

				// The name is split at dots: the first part is the component, the second the type.
				// A name with fewer than two parts throws NoSuchElementException, which neither
				// catch handles.
				StringTokenizer st = new StringTokenizer(fileName, ".");

				if (fileName.equals("backup")) {
					continue;
				}

				// A log that did not go out stays where it is.
				if (!sendLog(output, temp, st.nextToken(), st.nextToken())) {
					continue;
				}

				// Move the log file to the backup directory
				String name = temp.getName();
				Calendar cal = Calendar.getInstance();
				int day = cal.get(Calendar.DATE);
				int month = cal.get(Calendar.MONTH);
				int year = cal.get(Calendar.YEAR);
				int hour = cal.get(Calendar.HOUR);
				int minute = cal.get(Calendar.MINUTE);
				int second = cal.get(Calendar.SECOND);
				// Fields are joined without padding or separators; MONTH is zero-based and HOUR is
				// on a 12-hour clock. Different times can therefore give the same prefix.
				name = "" + day + month + year + hour + minute + second + "-"
						+ name;
				temp.renameTo(new File("./logs/backup/" + name));
			}
			output.writeInt(0);
			output.flush();
			output.close();
			os.close();
			socket.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
			try {
				output.writeInt(0);
				output.flush();
				output.close();
				os.close();
				socket.close();
			} catch (Exception s) {
				s.printStackTrace();
			}

		}
	}

	/**
	 * Send a system log through the stream.
	 * @param output Stream the log is written to.
	 * @param logFile A pointer to the File that will be read from.
	 * @return Did the log make it out or not.
	 */
	
	public boolean sendLog(ObjectOutputStream output, File logFile) {
		return sendLog(output, logFile, "system", "system");
	}

	/**
	 * Send a log through the stream.
	 * 
	 * @param output
	 *            Used to write message.
	 * @param logFile
	 *            Log to send.
	 * @param bratavio
	 *            component to which this relates.
	 * @param type
	 *            the type of component.
	 * @return Did the log make it out or not.
	 */
	public boolean sendLog(ObjectOutputStream output, File logFile,
			String bratavio, String type) {
		// Returns false before writing anything if the file is gone. An IOException part way
		// through can leave a record with no -1 marker on the stream.
		if (!logFile.exists()) {
			return false;
		}
		try {
			if (bratavio.equals("system")) {
				output.writeInt(1);
			} else {
				output.writeInt(2);
				output.writeObject(bratavio);
				output.writeObject(type);
			}
			output.flush();

			try (FileInputStream in = new FileInputStream(logFile)) {
				int data;
				while ((data = in.read()) != -1) {
					// Bytes arrive as 0..255, and each is sent as a full int so that -1 marks the
					// end without clashing with data.
					output.writeInt(data);
				}
			}
			output.writeInt(-1);
			output.flush();
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}
}
