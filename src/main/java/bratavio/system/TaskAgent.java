package bratavio.system;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Agent that makes the tasks of an application inside the task space.
 * Tasks 1 to originTask.tasks are made with originTask.next(); the ids
 * marked 1 in taskList are done already and are not sent again.
 *
 */
public class TaskAgent extends Agent {
    /**
     * Its next() is called once per task id, in order, so the i-th call makes task i.
     */
    Task originTask;
    int[] taskList;
    String user;
    String app;

    public TaskAgent(Task originTask, int[] taskList, String user, String app) {
	this.originTask = originTask;
	this.taskList = taskList;
	this.user = user;
	this.app = app;
    }

    /**
     * Each task is sent to the task space the way a client puts it
     * (opcode 0), so it is serialized with the data it had when it was made.
     */
    public void run() {
	try {
	    new File("./logs/").mkdir();
	    logWriteName = "./logs/" + user + "." + app;
	    logPrefix = "TaskAgent";
	    // Opened in append mode, so each run adds to the same user.app log.
	    logWrite = new PrintWriter(new FileWriter(logWriteName, true));

	    // next() runs before the done check, so a skipped id still uses up its task and later
	    // tasks keep their ids.
	    String taskSpace = getSpaces()[0];
	    for (int i = 1; i <= originTask.tasks; i++) {
		Task task = (Task) originTask.next();
		// taskList is indexed 1 to originTask.tasks, so it needs at least tasks + 1 entries; entry
		// 0 is never read.
		if (taskList[i] == 1) {
		    print("TaskAgent: Task " + i + " is done already.");
		    continue;
		}
		print("TaskAgent: Sending task " + i);
		send(taskSpace, task);
	    }
	    logWrite.close();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }
}
