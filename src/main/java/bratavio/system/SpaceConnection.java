package bratavio.system;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Handles communications between Space and a Node thread.
 * 
 * Basically handles everything that needs to be handled by the
 * communications between client and server nodes. Do not remove this class
 * - it is necessary for the system to run.
 * 
 * 
 */
class SpaceConnection extends Thread implements X509TrustManager {
    private static int conNum = 0;
    protected ObjectInputStream in;
    protected ObjectOutputStream out;
    protected Socket client;
    protected String ip;
    protected int port;
    protected String clientAddress;
    protected Space space;
    Communicator communicator = new Communicator();

    public SpaceConnection() {
	super();
    }

    /**
     * Creates a connection thread in the given ThreadGroup and starts it.
     * Feeds the Space and the Client Socket down into the connection so no
     * need to access the variables from the Space class.
     * 
     * @param trdGrp
     * @param client
     * @param space
     */
    public SpaceConnection(ThreadGroup trdGrp, Socket client, Space space) {

	super(trdGrp, "Connection " + conNum++);

	try {
	    this.client = client;
	    ip = client.getInetAddress().getHostAddress();
	    port = client.getPort();
	    clientAddress = ip + ":" + port;
	    in = new ObjectInputStream(client.getInputStream());
	    this.space = space;
	} catch (IOException ex) {
	    try {
		client.close();
	    } catch (IOException ex2) {
	    }

	    // On failure the thread is never started and space stays null.
	    return;
	}

	this.start();
    }

    /**
     * Uses the same logging system as the main Space.
     * 
     * @param s
     */
    private void print(String s) {
	space.print(s);
    }

    public void run() {
	try {
	    // The first int selects the operation. An unknown opcode does nothing and the connection
	    // is simply closed.
	    int opcode = in.readInt();
	    switch (opcode) {

	    case Communicator.IN:
		// putTask
		// writeInt(0);
		// writeObject(task);
		Object task = in.readObject();
		// One lock for opcodes 0, 1, 5 and 8, so a free node or a queued
		// task is tested and taken in one step.
		synchronized (space.nodes) {
		    if (space.nodes.size() > 0) {
			space.sendOut(task);
		    } else {
			space.tasks.add(task);
		    }
		}

		print("Space: Tasks size: " + space.tasks.size());
		print("Space: Nodes size: " + space.nodes.size());
		break;

	    case Communicator.OUT:
		// getTask
		// writeInt(1);
		out = new ObjectOutputStream(client.getOutputStream());
		// If no task is queued, nothing is written. The client then receives only the stream
		// header before the close.
		synchronized (space.nodes) {
		    if (space.tasks.size() > 0) {
			out.writeObject(space.tasks.remove(0));
		    }
		}
		out.reset();
		print("Space: Space size: " + space.tasks.size());
		break;

	    case Communicator.STORE_MESSAGE:
		// putMessage
		// writeInt(2);
		// writeObject(id);
		String key = (String) in.readObject();
		int nodePort = in.readInt();
		// The reply address pairs the peer's IP with the port the node reports, because the
		// connection's own port is an ephemeral client port.
		String address = ip + ":" + nodePort;

		// One lock for opcodes 2 and 3, so a key is never stored on both sides.
		synchronized (space.messages) {
		    // Rendezvous: if a node is already waiting on this key, the entry is consumed and both
		    // addresses go to sendDirectMessage, the waiting one first.
		    if (space.keys.containsKey(key)) {
			String address2 = (String) space.keys.remove(key);
			print("Space: Sending message to " + address2);
			communicator.sendDirectMessage(address2, key, address);
		    } else {
			space.messages.put(key, address);
		    }
		}

		break;

	    case Communicator.SEND_MESSAGE:
		// getMessage
		// writeInt(3);
		key = (String) in.readObject();
		nodePort = in.readInt();
		address = ip + ":" + nodePort;

		synchronized (space.messages) {
		    // This mirrors STORE_MESSAGE. A stored key is consumed, otherwise this address waits
		    // in keys.
		    if (space.messages.containsKey(key)) {
			String address2 = (String) space.messages.remove(key);
			print("Space: Sending message to " + address);
			communicator.sendDirectMessage(address, key, address2);
		    } else {
			space.keys.put(key, address);
		    }
		}

		break;

	    case Communicator.RESET:
		// reset
		// writeInt(4);
		print("Space: Resetting.");
		// Drops all queued tasks, all pending keys and every worker, idle or not.
		space.tasks.clear();
		space.messages.clear();
		space.keys.clear();
		space.nodes.clear();
		space.nodesPermanent.clear();
		break;

	    case Communicator.REGISTER_NODE:
		// registerNode
		// writeInt(5);
		// port
		nodePort = in.readInt();
		print("Space: Received worker registration from: " + ip + ":" + nodePort);
		synchronized (space.nodes) {
		    // The idle list takes the address even if it is already present. The permanent list
		    // adds it only once.
		    space.nodes.add(ip + ":" + nodePort);
		    boolean search = false;
		    for (int i = 0; i < space.nodesPermanent.size(); i++) {
			String string = (String) space.nodesPermanent.get(i);
			if (string.equals(ip + ":" + nodePort)) {
			    search = true;
			}
		    }
		    if (search == false) {
			space.nodesPermanent.add(ip + ":" + nodePort);
		    }
		    // A new registration drains at most one queued task. It goes to the head of the idle
		    // list, which need not be this worker.
		    if (space.tasks.size() > 0) {
			sendOut(space.tasks.remove(0));
		    }
		}

		print("Space: Tasks size: " + space.tasks.size());
		print("Space: Nodes size: " + space.nodes.size());
		print("Space: Permanent Nodes size: " + space.nodesPermanent.size());
		break;

	    case Communicator.DELETE_NODE:
		// deleteNode
		// writeInt(6);
		// port
		print("Space: Received worker delete from: " + clientAddress);
		nodePort = in.readInt();
		// List.remove(Object) drops only the first equal entry.
		space.nodes.remove(ip + ":" + nodePort);
		space.nodesPermanent.remove(ip + ":" + nodePort);
		break;

	    case Communicator.NODE_QUERY:
		// getpoolsize
		// writeInt(7);
		out = new ObjectOutputStream(client.getOutputStream());
		// Counts idle workers only, not nodesPermanent.
		out.writeObject(Integer.valueOf(space.nodes.size()));
		break;

	    // Multiputs
	    case Communicator.IN_MANY:

		// Reads a count, then that many tasks. Each task takes the lock separately, so other
		// connections can interleave.
		int nr = in.readInt();

		for (int i = 0; i < nr; i++) {
		    Object tsk = in.readObject();
		    synchronized (space.nodes) {
			if (space.nodes.size() > 0) {
			    space.sendOut(tsk);
			} else {
			    this.space.tasks.add(tsk);
			}
		    }
		    print("Space: Tasks size: " + space.tasks.size());
		    print("Space: Nodes size: " + space.nodes.size());
		}

		break;

	    case Communicator.GET_IDLE_NODES:
		// getnodes
		print("Space: Received request for worker addresses.");
		out = new ObjectOutputStream(client.getOutputStream());
		out.writeObject(space.nodes.toArray());
		break;

	    case Communicator.GET_ALL_NODES:
		// getnodesPermanent
		print("Space: Received request for worker addresses.");
		out = new ObjectOutputStream(client.getOutputStream());
		out.writeObject(space.nodesPermanent.toArray());
		out.flush();
		break;
	    case Communicator.AGENT:
		Agent j = (Agent) in.readObject();
		// The agent runs on this connection thread. A LogAgent also gets the socket, which is
		// closed after run() returns.
		j.setSpace(space);

		if (j instanceof LogAgent) {
		    ((LogAgent) j).setVars(client, space);
		}

		j.run();
		break;

	    case Communicator.URLLOADER:
		try {
		    // Recieve a URL from the system.
		    URL u = (URL) in.readObject();
		    // The URL is added here and forwarded to every registered worker, idle or busy. Errors
		    // are caught so the connection still closes normally.
		    space.addURL(u, space);
		    // Pass it on to the nodes that will make good use
		    // of this url by adding it to the classloader.
		    Object[] oNodes = space.nodesPermanent.toArray();
		    for (int i = 0; i < oNodes.length; i++) {
			space.sendToNode((String) oNodes[i], u);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		break;

	    case Communicator.URLLOADERMANY:
		// Unlike URLLOADER, these URLs are only added here and are not forwarded to workers.
		URL[] urlList = (URL[]) in.readObject();
		for (int i = 0; i < urlList.length; i++) {
		    space.addURL(urlList[i], space);
		}
		break;
	    }

	    in.close();
	    print("Space: Closing...");
	    // out exists only for opcodes that reply.
	    if (out != null) {
		out.close();
	    }
	    client.close();
	} catch (Exception e) {
	    e.printStackTrace();
	    try {
		client.close();
	    } catch (IOException ex) {
	    }
	}
    }

    /**
     * Find a host to send task to. If the host is null it will discard the
     * call and move on to the next. Technically since these are arraylists
     * this should never return null.
     * 
     * @param task
     *            : task is sent off to the worker as is. It is up to the
     *            code writer to make sure that serialisation was successful.
     *            Static fields do not count as being serialised.
     */
    public boolean sendOut(Object task) {
	boolean result = false;
	String node;
	// Both callers hold space.nodes, so taking and sending is not interleaved with other
	// dispatches.
	while (space.nodes.size() > 0) {
	    node = (String) space.nodes.remove(0);
	    if (node == null) {
		continue;
	    } else {
		result = communicator.sendToNode(node, task);
	    }
	    if (result) {

		break;
	    }
	}
	return result;
    }

    /**
     * Method for overriding the application of a certificate.
     */
    public void checkClientTrusted(X509Certificate[] cert, String authType) {
    }

    /**
     * Method for overriding the server trust check.
     */
    public void checkServerTrusted(X509Certificate[] cert, String authType) {
    }

    /**
     * Method for overriding the acceptance of certificate issuers.
     */
    public X509Certificate[] getAcceptedIssuers() {
	return null;
    }
}
