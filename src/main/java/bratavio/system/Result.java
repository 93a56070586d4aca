package bratavio.system;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Class defines what a result from a taskspace can contain.
 * This includes specific information such as simulation results.
 */

public class Result implements Serializable{
	/**
	 * Receiver uses this as an array index, so it must lie in 0..tasks.
	 */
	public int id;
	public Object resultObject;
	
	/**
	 * Create a result with information including id and relevent information.
	 * @param id ID of result.
	 * @param resultObject Result from tasks computation.
	 */
	public Result(int id, Object resultObject) {
		this.id = id;
		this.resultObject = resultObject;
	}
	
	/**
	 * Print the results to a specific file.
	 * @param print File to which the results are written.
	 * @throws Exception IO Exception.
	 */
	public void print(PrintWriter print) throws Exception {
		// Always throws; a subclass must override this to print anything.
		throw new Exception("print() not implemented!");
	}
	
	/**
	 * Get the information contained in the result.
	 * @return returns the Object that contains the information.
	 */
	public Object getResultObject() {
		return resultObject;
	}
	
	/**
	 * Identify return ID.
	 * @return id of result.
	 */
	public int getId() {
		return id;
	}
}
