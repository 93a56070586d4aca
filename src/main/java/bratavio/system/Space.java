package bratavio.system;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class is what you could call the *core* of the system.
 * 
 * It is what almost everything revolves around - it is extremely pivotal to
 * the whole thing working and if it is not running then nothing works! This
 * class is the original Taskspace (or Tuplespace).
 * 
 * This class is sort of like the Taskspace Manager in the system.
 * 
 * Spaces are capable of storing Tasks inside arraylist's and are able to
 * route Tasks and Messages between nodes - in keeping with the P2P
 * architecture in mind (using system.Node.java).
 * 
 * This class is capable of storing one giant 'space' which is inherited by
 * other classes and is run and listened on a specific address as the main <BR>
 * TaskManager<BR>
 * script. It all starts here!
 * 
 * 
 */
public class Space extends Communicator implements Runnable {

    // Tasks get stored in the space!
    public static List tasks = Collections.synchronizedList(new ArrayList());
    /**
     * Every registered worker address is kept here once. The nodes list holds only idle workers,
     * and a worker leaves it when a task is handed to it.
     */
    public static List nodesPermanent = Collections.synchronizedList(new ArrayList());
    /**
     * messages maps a key to the address that stored it, and keys maps a key to the address
     * waiting for it. SpaceConnection keeps a key in only one of them.
     */
    public static Map messages = Collections.synchronizedMap(new HashMap());
    public static Map keys = Collections.synchronizedMap(new HashMap());
    public static List nodes = Collections.synchronizedList(new ArrayList());
    private ServerSocket serverSocket;
    /** Holds the classloader for later reference. */
    protected URLClassLoader classLoaderPath;

    /**
     * Starts up the Space. This binds the serversocket. When client
     * connects, the connection is handled by the SpaceConnection class.
     * 
     */
    public void run() {
	try {

	    // Connect up to the log
	    new File("./logs/").mkdir();
	    logWriteName = "./logs/system.system";

	    logPrefix = "Space";
	    logWrite = new PrintWriter(new FileWriter(logWriteName, true));

	    // Save the class loader for later
	    classLoaderPath = (URLClassLoader) this.getClass().getClassLoader();

	    Properties p = load(System.getProperty("propsAddress"));
	    int port = Integer.parseInt(p.getProperty("space_port"));
	    while (serverSocket == null) {
		try {
		    serverSocket = new ServerSocket(port);
		} catch (BindException be) {
		    port++;
		    // Publishes the next port to try. After the loop it holds the bound port only if at
		    // least one bind failed.
		    System.setProperty("port", String.valueOf(port));
		}
	    }

	    print("Space: Running on port " + port);

	    String spaces = p.getProperty("spaces");

	    String[] array = parseProperty(spaces);

	    String host = "";
	    String addr = InetAddress.getAllByName((InetAddress.getLocalHost()).getHostName())[0]
		    .getHostAddress();
	    String nPort = String.valueOf(port);
	    String sPort = "";

	    for (int i = 0; i < array.length; i++) {
		// Each entry must be host:port. Without a colon, nextToken throws and ends run(). The
		// entries are only logged against the real address.
		StringTokenizer st = new StringTokenizer(array[i], ":");
		host = st.nextToken();
		sPort = st.nextToken();

		print("Space: properties file  " + sPort + " " + host + " || " + "actual " + nPort
			+ " " + addr);
	    }

	    // One thread is started for each accepted client, and all of them share this group.
	    ThreadGroup trd = new ThreadGroup("Connections");
	    while (true) {
		Socket client = serverSocket.accept();
		new SpaceConnection(trd, client, this);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Sends a task or message out to workers in the list.
     * 
     * @param task
     *            : task is sent off to the worker as is. It is up to the
     *            code writer to make sure that serialisation was successful.
     *            Static fields do not count as being serialised.
     */
    public boolean sendOut(Object task) {
	boolean result = false;
	String node;
	// Each node taken from the head is removed whether or not the send succeeds. Returns false
	// when the list is empty or every send fails.
	while (nodes.size() > 0) {
	    node = (String) nodes.remove(0);
	    // check against null.
	    if (node == null) {
		continue;
	    } else {
		result = sendToNode(node, task);
		if (result) {
		    break;
		}
	    }

	}
	return result;
    }

}
