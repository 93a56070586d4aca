package bratavio.system;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * This class encapsulates the server side of a worker node. (Not the
 * entire node just the part that listens on a socket for new code -
 * which is why Server is implemented as a Runnable). It takes sent
 * objects, and delegates off the tasks to the appropriate processes
 * based on the object type.
 * 
 */
public class Server extends Communicator implements Runnable {
    private TaskStore taskStore;
    private MessageStore messageStore;
    private int id;
    private ServerSocket serverSocket;
    private Node node;

    private int timeout = 10;

    public Server(TaskStore tstore, MessageStore mstore, int id, Node n) {
	taskStore = tstore;
	messageStore = mstore;
	this.id = id;
	node = n;
    }

    /**
     * Loops and accepts connections to the socket. When a connection is
     * made a new ObjectInputStream is opened and an object is read - this
     * is the object sent via TCP/IP. This object is then processed
     * accordingly inside this class. This basically means adding the task
     * or message object to the Task or Message store inside Node to allow
     * the rest of the program to process.
     * 
     * For Agents an attempt is made to cast the Object as an Agent and the
     * object being sent is then filled with the context through
     * setNode/setVars and executed immediately with run().
     * 
     */
    public void run() {
	try {

	    int port = node.getDefaultPort();
	    // Tries the node's default port first and moves up one port at a time past ports already
	    // in use. Only a BindException is retried; any other failure ends run().
	    while (serverSocket == null) {
		try {
		    serverSocket = new ServerSocket(port);
		} catch (BindException be) {
		    port++;
		}
	    }
	    // Reads back the port that was actually bound, so the node and the space learn that port
	    // and not the configured default.
	    port = serverSocket.getLocalPort();

	    node.setPort(port);
	    node.print("Server: Running on port " + port);

	    String spaceAddress = node.getSpaceAddress();
	    // Registration is tried at most timeout times (10), with a one-minute wait after each
	    // refused connection. If every attempt fails, the loop falls through and the server still
	    // accepts connections.
	    for (int i = 0; i < timeout; i++) {

		try {
		    registerNode(spaceAddress, port);
		    break;
		} catch (ConnectException ce) {
		    // Space not reachable yet, wait a minute and retry
		    Thread.sleep(60000);
		    continue;
		}

	    }

	    try {
		while (true) {
		    Socket client = serverSocket.accept();
		    Object obj = null;
		    try {
			ObjectInputStream stream = new ObjectInputStream(client.getInputStream());

			obj = stream.readObject();
			if (obj instanceof Task) {
			    node.print("Server: Received Task");
			    Task task = (Task) obj;
			    task.setNode(node);
			    node.taskStore.put(task);
			}
			if (obj instanceof Agent) {
			    node.print("Server: Received Agent");
			    Agent agent = (Agent) obj;
			    agent.setNode(node);
			    if (obj instanceof LogAgent) {
				((LogAgent) agent).setVars(client, node);
				((LogAgent) agent).run();
				// The LogAgent works on the connection, so it is closed only after it.
				continue;
			    } else {
				agent.run();
			    }
			}

			if (obj instanceof URL) {
			    addURL((URL) obj, this);
			}

			if (obj instanceof Task == false && obj instanceof Agent == false
				&& obj instanceof URL == false) {
			    // Anything that is not a Task, an Agent or a URL is a key, and a second object
			    // read from the same stream is its value.
			    Object retVal = stream.readObject();

			    // Object is not a Task, an Agent or a URL so
			    // it must be a return value.
			    node.messageStore.put(obj, retVal);
			}

			stream.close();
			client.close();
		    } catch (StreamCorruptedException sce) {
			// A bad stream header means the peer connected without sending a serialized object.
			// This is only logged.
			node.print("Server: Received connection without "
				+ "serialized object.");
		    } catch (Exception e) {
			// a broken connection or an unknown class must not stop the server
			e.printStackTrace();
		    } finally {
			// This also runs on the LogAgent continue, so that socket is closed once the agent's
			// run() returns.
			client.close();
		    }

		}
	    } catch (IOException e) {
		e.printStackTrace();
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
