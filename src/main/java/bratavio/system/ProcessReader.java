package bratavio.system;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helper class for reading from the process input stream,
 * The moment input is sent to the process input stream,
 * this class will consume it and append it to the output.
 */

class ProcessReader implements Runnable
{
	private BufferedReader myStream;
	public ProcessReader (InputStream is)
	{
		myStream = new BufferedReader (new InputStreamReader(is));
	}

	/**
	 * Reads from the buffered reader and appends to output
	 */
	public void run()
	{
		try {
			char [] chars;

			// Each read appends at most this many chars to the shared ProcessManager.output.
			chars = new char [5096];

			for (int i =myStream.read (chars); i != -1;
			i = myStream.read (chars))
			{
				ProcessManager.output += new String (chars,0,i);
			}

		} catch (IOException ioe) {
			System.out.println ("ERROR reading from process stream of:" +ioe);
		} finally {
			// Set in finally so the waiter in execute is released even when reading fails.
			ProcessManager.done = 1;
			try {
				myStream.close();
			} catch (IOException ioe) {

			}

			myStream = null;
		}
	}
}
