/*
 * Copies a class-path resource to a local file, optionally marks it executable, and runs a program
 * from the working directory. execute shares the static output and done fields with ProcessReader.
 * ProcessReader appends the process's standard output to output and sets done to 1 when its stream
 * ends or fails. Every caller therefore shares one output buffer.
 */
package bratavio.system;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;

public class ProcessManager implements Serializable {
	
	public static String output = "";
	public static volatile int done;
	
	public boolean getResource(String local, String resource, boolean exec, boolean delete) {
		try {
			File executable = new File(local);
			// A file that already exists counts as fetched, so nothing is copied and deleteOnExit
			// is not registered.
			if (executable.exists()) {
				return true;
			}
			if (delete) {
				executable.deleteOnExit();
			}
			// The class loader must be a URLClassLoader; a missing resource yields a null URL,
			// which fails inside the catch.
			URL location = ((URLClassLoader)getClass().getClassLoader()).findResource(resource);
			try (BufferedInputStream in = new BufferedInputStream(location.openStream());
			     FileOutputStream out = new FileOutputStream(executable)) {
				int data;
				while ((data = in.read()) != -1) {
					out.write(data);
				}
			}
			if (!exec) {
				return true;
			}
			String os = System.getProperty("os.name");
			// On any other operating system no permission change is made and true is returned.
			if (os.equals("Linux") || os.equals("Unix")) {
				Process chmod = Runtime.getRuntime().exec("chmod 700 " + executable);
				chmod.waitFor();
				if (chmod.exitValue() == 0) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			new File(local).delete(); // a failed copy must not count as present next time
			return false;
		}
		return true;
	}
	
	public String execute(String instruction) throws Exception {	
		Process process;
		OutputStream in;
		InputStream err;
		try {
			output = "";
			// Both fields are cleared first so the wait below reacts only to this process's
			// reader.
			done = 0;
			process = Runtime.getRuntime().exec("./" + instruction);
			in = process.getOutputStream();
			err = process.getErrorStream();
			new Thread(new ProcessReader(process.getInputStream())).start();
			// The error stream is drained too, so a full pipe never blocks the process.
			new Thread(() -> {
				try {
					err.transferTo(System.err);
				} catch (IOException e) {
				}
			}).start();
		} catch (IOException ioe) {
			System.out.println("ERROR executing: " + instruction + " " + ioe + ".\n");
			ioe.printStackTrace();
			return null;
		}
		try {
			process.waitFor();
			in.close();
			err.close();
		} catch (InterruptedException ie) {
		}
		// Wait until the reader thread has consumed all output.
		while (done == 0) {
			Thread.sleep(1);
		}
		// A non-zero exit code returns null even when output was captured.
		if (process.exitValue() == 0) {
			return output;
		} else {
			System.out.println("ERROR in executing: " + instruction + ".");
			return null;
		}
	}
}
