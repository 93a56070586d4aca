package bratavio.system;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Receive outputs from the taskspace and write results to the file system.
 */
public class Receiver extends Communicator implements Runnable {
	public String spaceAddress;
	public int tasks;
	public String path;
	public String statusPath;
	public boolean date = false;
	public String header = null;
	public String footer = null;
	public boolean append;
	public int[] receivedTasks;
	protected String user;
	protected String app;

	/**
	 * Constructor that initializes the Receiver at spaceAddress.
	 * @param spaceAddress The Space to connect to.
	 * @param tasks How many tasks to expect.
	 * @param path Path where to print results
	 * @param statusPath Path where to store status and completion information.
	 */
	public Receiver(String spaceAddress, int tasks, String path, String statusPath, String user, String app, boolean active) {
		this.spaceAddress = spaceAddress;
		this.tasks = tasks;
		this.path = path;
		this.statusPath = statusPath;
		this.append = active;
		// Sized tasks + 1 so ids 1..tasks index directly. An id above tasks throws
		// ArrayIndexOutOfBoundsException.
		receivedTasks = new int[tasks + 1];
		this.user = user;
		this.app = app;
	}

	/**
	 * Whether to write the current date at the top of the results.
	 * @param b
	 */
	public void includeDate(boolean b) {
		date = b;
	}

	/**
	 * Set the header written before the results.
	 * @param title
	 */
	public void printHeader(String title) {
		header = title;
	}

	/**
	 * Set the footer written after the results.
	 * @param title
	 */
	public void printFooter(String title) {
		footer = title;
	}

	/**
	 * Main loop that matches the tasks written in status path against the ones received.
	 * It will block on each task until it arrives.
	 */
	public void run() {
		try {
			// Make result path
			File resd = new File("./results/");
			resd.mkdir();
			// Check and fix directory names
			path = path.replace('/', File.separatorChar);
			statusPath = statusPath.replace('/', File.separatorChar);
			// Prep status writing and reading
			PrintWriter statusFile = new PrintWriter(
				new FileWriter(statusPath, true));
			// The writer above is opened first; in append mode it creates a missing status file,
			// so this reader does not fail on a first run.
			BufferedReader fileTest =
				new BufferedReader(new FileReader(statusPath));
			// Mark the tasks already recorded in the status file
			String textLine;
			int remaining = 0;
			// One id per line. With tasks = 10 and 3 lines, 7 tasks are awaited. A repeated line
			// is counted twice, and a non-numeric line ends run.
			while ((textLine = fileTest.readLine()) != null) {
				remaining++;
				int idScan = Integer.parseInt(textLine);
				receivedTasks[idScan] = 1;
			}
			fileTest.close();
			remaining = tasks - remaining;
			// PrintWriter to log file
			PrintWriter fileWriter;
			if (append) {
				fileWriter = new PrintWriter(new BufferedWriter(new FileWriter(path, true)));
			} else {
				fileWriter = new PrintWriter(new BufferedWriter(new FileWriter(path, false)));
			}
			// Print header to log
			if (date) {
				fileWriter.println(new Date() + "\n");
			}
			if (header != null) {
				fileWriter.println(header);
			}
			// Start up the server
			int counter = 0;
			// Port 0 lets the system pick a free port, which is then registered with the space.
			ServerSocket ss = new ServerSocket(0);
			int p = ss.getLocalPort();
			print("Receiver: Waiting for " + remaining + " tasks.");
			// Register port with taskspace
			while (counter < remaining) {
				// Registration is repeated before every accept, including after a LogAgent visit.
				registerNode(spaceAddress, p);
				// Accept new requests
				Socket s = ss.accept();
				ObjectInputStream input = new ObjectInputStream(
					s.getInputStream());
				Object object = input.readObject();
				// A LogAgent runs on this thread with the open socket and does not count toward
				// the expected tasks.
				if (object instanceof LogAgent) {
					Agent temp = (Agent) object;
					((LogAgent) temp).setVars(s, this);
					temp.run();
					input.close();
					s.close();
					continue;
				} else if (object != null) {
					// Duplicate detector
					Result done = (Result) object;
					int id = done.getId();
					print("Receiver: " + id + " received");
					// The id is written to the status file and flushed before the result, so an
					// interrupted run resumes without that id.
					if (receivedTasks[id] != 1) {
						counter++;
						receivedTasks[id] = 1;
						statusFile.println(id);
						statusFile.flush();
						Object resultObject = done.getResultObject();
						// Results that are neither String nor String[] are counted but nothing is
						// written for them.
						if (resultObject instanceof String) {
							fileWriter.println(resultObject.toString());
							fileWriter.flush();
						}
						if (resultObject instanceof String[]) {
							String[] listPrint = (String[]) resultObject;
							for (int q = 0; q < listPrint.length; q++) {
								fileWriter.println(listPrint[q]);
								fileWriter.flush();
							}
						}
					} else {
						// DUPLICATE TASK
						print("Receiver: Duplicate task id received!");
					}
				}
				input.close();
				s.close();
			}
			// Print footer info to log file
			if (footer != null) {
				fileWriter.println(footer);
			}
			// Tell taskspace to deregister port from accepting jobs
			StringTokenizer tokens = new StringTokenizer(spaceAddress, ":");
			Socket space = new Socket(
				tokens.nextToken(), Integer.parseInt(tokens.nextToken()));
			ObjectOutputStream output = new ObjectOutputStream(
				space.getOutputStream());
			// Same layout as deleteNode(spaceAddress, p): DELETE_NODE, then the port.
			output.writeInt(DELETE_NODE);
			output.writeInt(p);
			output.close();
			space.close();
			ss.close();

			fileWriter.flush();
			fileWriter.close();
			statusFile.flush();
			statusFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
