import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
* <p>Title: Task Spaces Infrastructure </p>
* <p>Description: This class loads the class named by the last command line argument through a
* URLClassLoader and runs it</p>
*/
public class Runner {
	
	public static void main(String args[]) throws Exception{ 
		int length = args.length; // get the number of the arguments
		// At least the properties location and the class name are needed; any arguments between
		// them are extra URLs.
		if (length<2) {
			System.out.println("Usage: java Runner <properties URL> [urls] <classname>");
			System.exit(0);
		}
		// Load the properties file
		Properties props = new Properties();
		String loc="http://"+args[0];
		URL propURL = new URL(loc); // Load properties file from remote URL
		System.setProperty("propsAddress",loc); // set the property location in a system property.
		BufferedInputStream bis = new BufferedInputStream(propURL.openStream());
		props.load(bis);
		bis.close();
		ArrayList volunteer=new ArrayList(); //Construct a local array to hold the URLs of the classes
		// A missing "resources" property passes null to StringTokenizer, which throws.
		String add  = props.getProperty("resources");
		StringTokenizer st = new StringTokenizer(add,",");
		while (st.hasMoreTokens()) { 
			String s = "http://"+st.nextToken();
			volunteer.add(new URL(s));
		}
		
		// Command-line URLs come after the resources ones, so the loader searches them later.
		for (int i=1;i<length-1;i++)
		  volunteer.add(new URL("http://"+args[i]));
		URL[] urls=new URL[volunteer.size()];  // build the volunteer URL list.
		for (int i=0;i<urls.length;i++) urls[i]=(URL)volunteer.get(i); 
		
		// The named class needs a public no-argument constructor and must implement Runnable, or
		// the cast below throws.
		URLClassLoader loader = new URLClassLoader(urls); // Remote class loader for network changeable classes
		// starts execution of the Task.
		((Runnable)loader.loadClass(args[length-1]).newInstance()).run();
	}
}
