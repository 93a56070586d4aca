package bratavio.system;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Queue of the tasks sent to a node, waiting for its Worker.
 *
 */
public class TaskStore implements Serializable {

	private LinkedList tasks;

	/**
	 * Initialization of the TaskStore class.
	 */
	public TaskStore() {
		tasks = new LinkedList();
	}

	/**
	 * Take the next task, the method will wait until there is one.
	 *
	 * @return The oldest task in the store, or null when the waiting thread
	 *         is interrupted.
	 */
	public synchronized Task get() {
		// A loop, not an if: notifyAll wakes every waiting thread and only one takes the task.
		while (tasks.isEmpty()) {

			try {
				wait();
			} catch (InterruptedException ie) {
				// Restores the interrupt flag; the null return makes Worker leave its loop.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return (Task) tasks.removeFirst();
	}

	/**
	 * Place a task at the end of the store; wakes the waiting worker.
	 *
	 * @param task
	 *            The task to be run.
	 */
	public synchronized void put(Task task) {
		tasks.addLast(task);
		notifyAll();
	}
}
