package bratavio.system;

/**
 * The working part of a node: runs the tasks of the TaskStore one after the
 * other and registers the node with the space again after each one, since
 * the space drops a node from its list when it sends it a task.
 *
 */
public class Worker implements Runnable {
    private TaskStore taskStore;
    private int id;
    private Node node;

    public Worker(TaskStore tstore, int id, Node n) {
	taskStore = tstore;
	this.id = id;
	node = n;
    }

    public void run() {
	while (true) {
	    Task task = taskStore.get();
	    if (task == null) {
		return; // interrupted: the node is restarting its worker
	    }
	    // If the task throws, the exception is caught, so the node is still marked free and
	    // registered again.
	    node.setBusy(true);
	    node.print("Worker: Running task " + task.getId());
	    try {
		task.run();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    node.setBusy(false);
	    // The space drops a node when it sends it a task, so without this the node gets no further
	    // tasks.
	    node.register();
	}
    }
}
