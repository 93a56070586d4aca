import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import bratavio.system.Receiver;
import bratavio.system.Result;
import bratavio.system.Task;
import bratavio.system.TaskAgent;

/**
* <p>Title: Task Spaces Pilot Application - HelloWorld </p>
*
* <p>Description: A simple "Hello World!" application for the Task Spaces Infrastructure. It shows how to
* create a Task and how to make a Task interact with the Task Spaces Infrastructure.</p>
*
* <p>
* The HelloWorld class is Bratavio-enabled. It extends Task.
* Extending the system.Task class allows our HelloWorld class to behave as a Task that can be sent
* as a TaskAgent and executed on a node. The class extending from Task implements Runnable as well, since the
* nodes run a Task after it has been received from a TaskSpace.
* </p>
*/

public class HelloWorld extends Task implements Runnable{
  
  // Output file handed to the Receiver.
  String outputFile = "HelloWorldOutput";
  
  // File that contains information about the tasks that have been executed. Used for fault tolerance. 
  //(HelloWorld is using it to illustrate how fault tolerance works)
  String statusFile = "HelloWorldStatus";
  
  // Helper file writer.
  PrintWriter pw;
  
  // The TaskSpace URI where the results will be sent.
  String resultSpace;
  
  // The taskList is used in the presence of a Receiver to keep the tasks that have returned.
  int[] taskList;
  
  // The user.
  String user = "TaskAgent";
  
  // Application Name.
  static String app = "HelloWorld";
  
  /**
   * Dummy Constructor.
   */
  public HelloWorld() {
  }

	/** 
	 * Actual Constructor.
	 *
	 * @param id The id of the task. 0 is the first (origin) task.
	 */
	public HelloWorld(int id, 
	                  int tasks, 
	                  String outputFile, 
	                  String resultSpace) {
		this.id = id;
		this.tasks = tasks;
	    this.outputFile = outputFile;
	    this.resultSpace = resultSpace;
	}

	/** 
	 * This is where the input data is generated.
	 * Here we simply increment the id.
	 */
	public void nextData() {
		try{
			this.id++;				
		}
		catch(Exception e) {
			e.printStackTrace();
		}	
	}
    
	/** 
	 * This is where the execution occurs.
	 */
	public void run() {
		try{
			// start the Task and send it to a TaskSpace.
			if (this.id == 0){
				BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
				print("This is the HelloWorld application.\n" +
				        "Enter the number of tasks you want to execute:");
				// Non-numeric input, or end of input where readLine returns null, makes parseInt
				// throw; the outer catch prints the trace and "error".
				int tasks = Integer.parseInt(br.readLine());
				// Closing this reader also closes System.in, so no later console read can succeed.
				br.close();
				String[] tss=getSpaces();
				// getSpaces must return at least two entries: index 0 receives the task agent and
				// index 1 receives results.
				String space=tss[0];
				String receiverSpace=tss[1];
				
				// status file management
				String statusPath=statusFile.replace('/',File.separatorChar);
				// Deleting the file first means the read loop below always starts from an empty
				// file, so taskList never has a task marked as done when this class starts.
				new File(statusPath).delete(); //delete old status file.
				new PrintWriter(new FileWriter(statusPath,true)).close(); // creates the status file if missing.
				String line = null;
				BufferedReader br1 = new BufferedReader(new FileReader(statusPath));
				// Sized tasks+1 so ids 0..tasks index directly; a status line outside that range
				// or not a number throws.
				taskList=new int[tasks+1];
				while ((line=br1.readLine())!=null){
					int num = Integer.parseInt(line);
				   	taskList[num]=1;	
				}
				br1.close();
	            
	            // Create the originating Task.
	            HelloWorld hw = new HelloWorld(id++,
	                                           tasks, 
	                                           outputFile, 
	                                           receiverSpace);
				// send the task...
				print("HelloWorld: Sending task.");
				// hw carries id 0 because id++ passes the value before incrementing, while this
				// object's id becomes 1.
				sendAgent(space, new TaskAgent(hw, taskList,user,"HelloWorld"));
				print("HelloWorld: Task sent to Space!");
				
				// now start the result receiver, which collects the results
				// from the other tasks and stores them.
				print("HelloWorld: Starting result Receiver.");
				Thread t = new Thread(new Receiver(receiverSpace,
				                                   tasks, 
                                                   outputFile,
                                                   statusFile,
                                                   user,
                                                   app,
                                                   true));
			
				// The thread is not joined, so run returns as soon as the Receiver starts.
				t.start(); // start the Receiver.
			}
			// here comes task number id..simply send the result.
			else{
			    // Tasks other than 0 rely on resultSpace from the four-argument constructor; with
			    // the no-argument constructor it is null.
			    print("HelloWorld: Task "+String.valueOf(id));
				String result = "HelloWorld: Hello World!! Task "+String.valueOf(id);
				print(result);
				Result r = new Result(id, result);
				send(resultSpace, r);
			}
		} catch(Exception e) {	e.printStackTrace(); System.out.println("error");}	
	}
}
