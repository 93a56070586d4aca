package bratavio.system;

/**
 * The Class Task is used to run tasks between the nodes within a
 * taskspace. Links to the Node connection that processed it. Executes and
 * returns a result that is sent as a message. The most basic foundation of
 * any task and any task sent out between nodes for processing will extend
 * this task.
 * 
 * 
 */
public class Task extends Communicator implements Cloneable {
    public Node node;
    public long tasks;
    public int id;

    public Task() {
    }

    public void setNode(Node node) {
	this.node = node;
    }

    /**
     * Advances the data, then returns a copy. Unless a subclass overrides clone(), the copy is
     * shallow and shares node and any referenced data. Returns null if cloning fails.
     */
    public Object next() {
	nextData();

	Object result = null;
	try {
	    result = clone();
	} catch (Exception e) {
	    e.printStackTrace();
	}

	return result;
    }

    public void nextData() {
	// hook for subclasses to advance their data before next() clones
    }

    public void run() {
    }

    public int getId() {
	return id;
    }
}
