package bratavio.system;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Properties;

/**
 * A node that runs on a scavenged machine.
 */
public class Node extends Communicator implements Serializable, Runnable {
	// Node attributes

	int port = 0;
	long maxTasks = 0;
	String spaceAddress = null;
	String ip = null;
	String host = null;
	
	TaskStore taskStore;
	MessageStore messageStore;
	Object agentInfo;
	
	Thread workerThread;
	Thread serverThread;
	
	/**
	 * Ids are handed out in start order: the server gets 1 and the worker 2.
	 */
	int id = 1;
	boolean busy;

	int defaultPort;

	
	/**
	 * Run the worker and the server.
	 */
	public void run() {
		try {
			// Host must be set before IP, since setIP resolves the host name. Both stores exist
			// before the threads start, because the threads receive them.
			setProperties();
			setHost();
			setIP();

			taskStore = new TaskStore();
			messageStore = new MessageStore();

			File logd = new File("./logs/");
			logd.mkdir();
			
			// Create the output log file for this object.
			logWriteName = "./logs/system.system";
			logPrefix = "Node";
			// Opened in append mode, so earlier lines survive a restart. This is the system.system
			// file LogAgent collects.
			logWrite = new PrintWriter(new FileWriter(logWriteName, true));

			startServer();
			startWorker();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Register this node's port with the taskspace server.
	 */
	public void register() {
		try {
			registerNode(spaceAddress, port);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the busy flag to either be true or false. If that node is busy then
	 * it will not be handed another task until it's task has been completed.
	 *
	 * @param busy
	 *            Whether to set that flag to true or false.
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Return the busy flag.
	 *
	 * @return Busy flag.
	 */
	public boolean getBusy() {
		return busy;
	}

	/**
	 * Start the node server. This will start the port listener and will be able
	 * to handle requests.
	 *
	 * @see Server
	 */
	public void startServer() {
		// id is read when the Server is built and incremented only after the thread starts.
		serverThread = new Thread(new Server(taskStore, messageStore, id, this));
		serverThread.start();
		id++;
	}

	/**
	 * Start the working thread.
	 *
	 * @see Worker
	 */
	public void startWorker() {
		workerThread = new Thread(new Worker(taskStore, id, this));
		workerThread.start();
		id++;

	}

	/**
	 * Restart the worker. This will stop the old worker thread and start a
	 * new one.
	 */
	public void restart() {
		print("Resetting");
		workerThread.interrupt();
		workerThread.stop();
		// Reset so the replacement worker takes the id the first worker had. busy is cleared only
		// after the new worker is running.
		id = 2;
		startWorker();
		setBusy(false);
	}

	public void setProperties() throws Exception {
		Properties system = load(System.getProperty("propsAddress"));
		// Only the first listed space is used. A missing or non-numeric maximum_tasks or
		// worker_port throws NumberFormatException out to run.
		spaceAddress = parseProperty(system.getProperty("spaces"))[0];

		setMaxTasks(Long.parseLong(system.getProperty("maximum_tasks")));
		setDefaultPort(Integer.parseInt(system.getProperty("worker_port")));

	}

	/**
	 * Clear the messages out of the messagestore.
	 */
	public void clearMessages() {
		messageStore.clear();
	}

	/**
	 * Returns the atached agent information.
	 * @return
	 */
	public Object getAgentInfo() {
		return agentInfo;
	}

	/**
	 * Attach agent information.
	 * @param agentInfo Info to attach.
	 */
	public void setAgentInfo(Object agentInfo) {
		this.agentInfo = agentInfo;

	}

	/**
	 * Return a references to the node's messagestore.
	 *
	 * @return Pointer to MeassgeStore
	 */
	public MessageStore getMessageStore() {
		return messageStore;
	}

	/**
	 * Get the pointer to the task store.
	 *
	 * @return TaskStore at that node.
	 */
	public TaskStore getTaskStore() {
		return taskStore;
	}

	/**
	 * Looks up and stores the host of the node.
	 *
	 * @exception Exception
	 */
	public void setHost() throws Exception {
		host = InetAddress.getLocalHost().getHostName();
	}

	/**
	 * Return the host of the node.
	 *
	 * @return The host of the node in text form.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Looks up and stores the IP address of this node.
	 *
	 * @exception Exception
	 */
	public void setIP() throws Exception {
		// Uses the first address returned for the host name.
		ip = InetAddress.getAllByName(host)[0].getHostAddress();
	}

	/**
	 * Returns the IP address of this node.
	 *
	 * @return The IP address in String form.
	 */
	public String getIP() {
		return ip;
	}

	public void setSpace(String sa) {
		spaceAddress = sa;
	}

	public String getSpaceAddress() {
		return spaceAddress;
	}

	public void setPort(int sp) {
		port = sp;
	}

	public int getPort() {
		return port;
	}

	public long getMaxTasks() {
		return maxTasks;
	}

	public void setMaxTasks(long maxTasks) {
		this.maxTasks = maxTasks;
	}

	public void setDefaultPort(int defaultPort) {
		this.defaultPort = defaultPort;
	}

	public int getDefaultPort() {
		return this.defaultPort;
	}
}
