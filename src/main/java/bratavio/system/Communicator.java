package bratavio.system;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class contains methods to handle the sending of objects through sockets.
 * All classes that want to send objects through the network should extend this
 * class.
 * 
 */

public class Communicator implements Serializable {
	/**
	 * IN command.
	 */
	protected static final int IN = 0;
	/**
	 * OUT command.
	 */
	protected static final int OUT = 1;

	/**
	 * These codes go out as the leading int of a connection, so the sending and reading sides must
	 * agree on every value.
	 */
	protected static final int STORE_MESSAGE = 2;
	protected static final int SEND_MESSAGE = 3;

	protected static final int RESET = 4;

	protected static final int REGISTER_NODE = 5;
	protected static final int DELETE_NODE = 6;
	protected static final int NODE_QUERY = 7;
	protected static final int IN_MANY = 8;
	protected static final int OUT_MANY = 9;
	protected static final int GET_IDLE_NODES = 10;
	protected static final int GET_ALL_NODES = 11;
	protected static final int AGENT = 12;
	protected static final int URLLOADER = 13;
	protected static final int URLLOADERMANY = 14;

	/**
	 * Output for communicator. Will display text to STDOUT and the designated
	 * file.
	 */
	protected PrintWriter logWrite;
	protected String logWriteName;
	protected String logPrefix = "";

	/**
	 * Load in properties file from URL.
	 * @param location properties url location.
	 * @return Properties file.
	 * @throws Exception
	 */
	public Properties load(String location) throws Exception {
		Properties system = new Properties();
		URL url = new URL(location);

		BufferedInputStream in = new BufferedInputStream(url.openStream());
		system.load(in);
		in.close();
		return system;
	}

	/**
	 * Parse a comma delimited String.
	 * @param property Comma delimited String.
	 * @return String array
	 */
	public String[] parseProperty(String property) {
		// StringTokenizer drops empty tokens and trims nothing, so "a,,b" gives two entries and
		// "a, b" keeps the space. A null property throws NullPointerException.
		StringTokenizer st = new StringTokenizer(property, ",");
		int count = st.countTokens();
		String[] props = new String[count];

		for (int i = 0; i < count; i++) {
			props[i] = st.nextToken();
		}

		return props;
	}

	/**
	 * Get the location of all currently running spaces.
	 * @return String array of spaces addresses.
	 * @throws Exception
	 */
	public String[] getSpaces() throws Exception {
		// The properties are fetched again from the "propsAddress" URL on every call, so edits to
		// that file show up on the next lookup.
		Properties system = load(System.getProperty("propsAddress"));
		return parseProperty(system.getProperty("spaces"));
	}

	/**
	 * Get the location of the code server host.
	 * @return String of IP:port of the code server.
	 * @throws Exception
	 */
	public String getCodeServer() throws Exception {
		Properties system = load(System.getProperty("propsAddress"));
		return system.getProperty("codeserver");
	}

	/**
	 * Send an object to the address.
	 * 
	 * @param address
	 *            IP:port of site
	 * @param value
	 *            the object to be sent.
	 */
	public void send(String address, Object value) throws Exception {
		sendAnObject(address, value, IN);
	}

	/**
	 * Send an agent to the address.
	 * 
	 * @param address
	 *            IP:port of site
	 * @param value
	 *            the object to be sent.
	 */
	public void sendAgent(String address, Object value) throws Exception {
		sendAnObject(address, value, AGENT);
	}

	/**
	 * Send a URL to the address.
	 * 
	 * @param address
	 *            IP:port of site.
	 * @param target
	 *            Url location.
	 */
	public void sendURL(String address, URL target) throws Exception {
		print("sending URL");
		sendAnObject(address, target, URLLOADER);
		print("Sent");
	}
	
	/**
	 * Send many URLs to the address.
	 * 
	 * @param address
	 *            IP:port of site.
	 * @param target
	 *            Url location.
	 */
	public void sendURL(String address, URL[] target) throws Exception {
		sendAnObject(address, target, URLLOADERMANY);
	}

	/**
	 * Send a direct message to given address. Will send two objects through.
	 * 
	 * @param address
	 *            IP:port of site.
	 * @param destNode
	 *            The node to which this message is going.
	 * @param value
	 *            The object that is being sent.
	 */
	public void sendDirectMessage(String address, Object destNode, Object value)
			throws Exception {
		// No command int is written here, only the two objects, so the reader must expect this
		// bare form.
		try (Socket s = getSocket(address)) {
			ObjectOutputStream output = new ObjectOutputStream(s.getOutputStream());

			output.writeObject(destNode);
			output.writeObject(value);
			output.flush();
			output.close();
		}
	}

	/**
	 * Send a message to a worker host.
	 * 
	 * @param address
	 *            IP:port of site.
	 * @param value
	 *            The object that is being sent.
	 * @param key
	 *            Unique key that receiving node will need.
	 */
	public void sendRemoteMessage(String address, Object value, int key)
			throws Exception {
		try (Socket s = getSocket(address)) {
			ObjectOutputStream output = new ObjectOutputStream(s.getOutputStream());

			// Order on the wire is code, object, key; the reader has to consume them in the same
			// order.
			output.writeInt(STORE_MESSAGE);
			output.writeObject(value);
			output.writeInt(key);
			output.flush();
			output.close();
		}
	}

	/**
	 * Request the message stored at the key to be sent to the given node.
	 * 
	 * @param address
	 *            IP:port of site.
	 * @param destNode
	 *            The node to which the message should go.
	 * @param key
	 *            Key of the requested message.
	 */
	public void receiveRemoteMessage(String address, Object destNode, int key)
			throws Exception {
		try (Socket s = getSocket(address)) {
			// Same layout as sendRemoteMessage but with SEND_MESSAGE, and the destination node in
			// place of the value.
			ObjectOutputStream output = new ObjectOutputStream(s.getOutputStream());

			output.writeInt(SEND_MESSAGE);
			output.writeObject(destNode);
			output.writeInt(key);
			output.flush();
			output.close();
		}
	}

	/**
	 * Register an nodes port with a space
	 * @param address the space address
	 * @param port node's port
	 * @throws Exception
	 */
	public void registerNode(String address, int port) throws Exception {
		sendInt(address, port, REGISTER_NODE);
	}

	/**
	 * Delete a node
	 * @param address 
	 * @param port
	 * @throws Exception
	 */
	public void deleteNode(String address, int port) throws Exception {
		sendInt(address, port, DELETE_NODE);
	}

	/**
	 * Receive an object from a taskspace.
	 * @param address
	 * @return object received.
	 */
	public Object receive(String address) throws Exception {
		return getValue(address, OUT);
	}

	/**
	 * Clear sockets of all tasks and messages.
	 * @param address
	 * @throws Exception
	 */
	public void reset(String address) throws Exception {
		sendCommand(address, RESET);
	}

	/**
	 * Query the number of workers in this taskspace.
	 * @param address
	 * @return
	 * @throws Exception
	 */
	public Object workerQuery(String address) throws Exception {
		return getValue(address, NODE_QUERY);
	}

	/**
	 * Each helper opens a fresh socket per call; the ObjectOutputStream writes its stream header
	 * before the first field.
	 */
	private void sendCommand(String address, int field) throws Exception {
		try (Socket s = getSocket(address)) {
			ObjectOutputStream output = new ObjectOutputStream(s.getOutputStream());

			output.writeInt(field);
			output.flush();
			output.close();
		}
	}

	private void sendInt(String address, int value, int field)
			throws Exception {
		try (Socket s = getSocket(address)) {
			ObjectOutputStream output = new ObjectOutputStream(s.getOutputStream());

			output.writeInt(field);
			output.writeInt(value);
			output.flush();
			output.close();
		}
	}

	private void sendAnObject(String address, Object value, int field) throws Exception {
		try (Socket s = getSocket(address)) {
			ObjectOutputStream output = new ObjectOutputStream(s.getOutputStream());

			output.writeInt(field);
			output.writeObject(value);
			output.flush();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void sendKeyValue(String address, Object key, Object value, int field)
			throws Exception {
		try (Socket s = getSocket(address)) {
			ObjectOutputStream output = new ObjectOutputStream(s.getOutputStream());

			output.writeInt(field);
			output.writeObject(key);
			output.writeObject(value);
			output.flush();
			output.close();
		}
	}

	/**
	 * The request is flushed before the ObjectInputStream is built. That constructor blocks
	 * reading the peer's stream header, so an unflushed command would leave both sides waiting.
	 */
	private Object getValue(String address, int field) throws Exception {
		try (Socket s = getSocket(address)) {
			ObjectOutputStream output = new ObjectOutputStream(s.getOutputStream());

			output.writeInt(field);
			output.flush();

			ObjectInputStream input = new ObjectInputStream(s.getInputStream());
			Object value = input.readObject();

			output.close();
			input.close();
			return value;
		}
	}

	/**
	 * Send an object to the network or local site.
	 * 
	 * @param host
	 * @param value
	 * @return
	 */
	public boolean sendToNode(String host, Object value) {
		// Writes the object with no command int. Any failure, including a bad address, is reported
		// as false rather than thrown.
		try (Socket s = getSocket(host)) {
			ObjectOutputStream output = new ObjectOutputStream(s
					.getOutputStream());

			output.writeObject(value);
			output.flush();
			output.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Print String to STDOUT and log.
	 * @param text String to be printed.
	 */
	public void print(String text) {
		// If the log file has been moved away, as LogAgent does with ./logs files, a new empty
		// file is opened under the same name. If reopening fails, the writer stays closed and
		// later lines are lost without an exception.
		System.out.println(text);
		if (logWrite != null) {
			File log = new File(logWriteName);
			if (!log.exists()) {
				try {
					logWrite.close();
					logWrite = new PrintWriter(new FileWriter(log));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			logWrite.println(logPrefix + ": " + text);
			logWrite.flush();
		}
	}

	/**
	 * Establish a socket with a co-component.
	 * @param s Address of component.
	 * @return Socket to component.
	 * @throws IOException when the component can't be reached.
	 */
	public static Socket getSocket(String s) throws IOException {
		Socket newSocket = null;
		int index = s.indexOf(':');
		String serverName = s.substring(0, index);
		int port = Integer.parseInt(s.substring(index + 1, s.length()));

		try {
			newSocket = new Socket(serverName, port);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		return newSocket;
	}
	
	/**
	 * Adds a URL to the loader of obj's class through reflection, then prints the loader's full
	 * URL list.
	 */
	public void addURL(URL u, Object obj) throws IOException {

	    Class[] parameters = new Class[]{URL.class};
	    
	    // The cast sits outside the try, so a loader of another type surfaces as
	    // ClassCastException, not as IOException.
	    URLClassLoader sysloader = (URLClassLoader)obj.getClass().getClassLoader(); 
	    Class sysclass = URLClassLoader.class; 
	    
	    try { 
	    	Method method = sysclass.getDeclaredMethod("addURL",parameters); 
	    	method.setAccessible(true); 
	    	method.invoke(sysloader, u); 
	    	URL[] urls = sysloader.getURLs();
	    	for (int i = 0; i < urls.length; i++) {
	    		System.out.println(urls[i]);
	    	}
	    } catch (Throwable t) { 
	    	t.printStackTrace(); 
	    	throw new IOException("Error, could not add URL to system classloader"); 
	    }

	}
}
