import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;

import bratavio.rna.DatabaseEntry;
import bratavio.rna.Matcher;
import bratavio.rna.MotifsParser;
import bratavio.rna.Partition;
import bratavio.rna.SequenceGenerator;
import bratavio.system.ProcessManager;
import bratavio.system.Receiver;
import bratavio.system.Result;
import bratavio.system.Task;
import bratavio.system.TaskAgent;

/**
* <p>Title: Task Spaces Application - Ile/HH </p>
*
* <p>Description: Generates RNA sequences with embedded RNA modules, folds them with an external
* binary and matches the results against the motifs database.</p>
*
* <p>
* The Ilehh class is Bratavio-enabled. It extends Task.
* Extending the system.Task class allows our Ilehh class to behave as a Task that can be sent
* as a TaskAgent and executed on a node. The class extending from Task implements Runnable as well, since the
* nodes run a Task after it has been received from a TaskSpace.
* </p>
*/
public class Ilehh extends Task implements Runnable{
  
  // The base composition from which identical submotif sequences are generated throughout the Task's execution.
  float[] composition;
  
  // The number of sequences to be generated for each submotif include combination. 
  int sequences;
  
  // Different sequence lengths that will be tested for each submotif include combination.
  int[] lengths;
  
  // URI of the binary.
  String program;
  
  // URI of the xml template with the submotifs information.
  String xmlFile;
  
  // Output file for the results.
  String outputFile;
  
  // File that contains information about the tasks that have been executed. Used for fault tolerance. 
  String statusFile;
  
  // Object responsible for the synthesis of the submotif include combinations.
  Partition parts;
  
  // Step percentage of the submotif include coefficient of the synthesis of the submotif include combinations.
  float percentSteps;
  
  // Helper file writer.
  PrintWriter pw;
  
  // URI of the TaskSpace where results will be sent.
  String resultSpace;
  
  // yes/no (use a Receiver or write to the output file)
  String useReceiver;
  
  // yes/no (download the binary)
  String download;
  
  // The execution time.
  long time;
  
  // See HelloWorld
  int[] taskList;
  
  // See HelloWorld
  String user;
  
  // See HelloWorld
  static String app = "ilehh";
  
  /**
   * Dummy Constructor.
   */
  public Ilehh() {
  }

  /** 
	 * Actual Constructor.
	 *
	 * @param id The id of the task. 0 is the first (origin) task.
	 */
	public Ilehh(int id,
	             long tasks, 
	             int sequences,
	             String xmlFile,
	             String program,
	             String outputFile,
	             Partition parts,
	             float percentSteps,
	             int[] lengths,
                 String resultSpace,
                 String useReceiver,
                 String download,
                 String user) {
		this.id = id;
		this.tasks = tasks;
		this.sequences = sequences;
	    this.xmlFile = xmlFile;
		this.program = program;
	    this.outputFile = outputFile;
	    this.parts = parts;
	    this.percentSteps = percentSteps;
	    this.lengths = lengths;
        this.resultSpace = resultSpace;
        this.useReceiver = useReceiver;
        this.download = download;
        this.user = user;
	}

	/** 
	 * This is where the input data is generated.
	 * Here we generate the submotif include coefficients based on the base composition.
	 */
	public void nextData() {
		try{
			this.id++;
			// Task 1 uses the partition as reset by the origin task; each later id advances it one
			// step, so ids and partitions pair up in order.
			if (id>1) parts.next();				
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
		    // seed the random number generator. Each Task is supposed to produce different sequences,
		    // therefore with different seed the Random class will produce unique sequences.
			Random rand=new Random(id*10000);
			System.out.println("Ilehh: putting seed "+String.valueOf(id*10000));
			//start the Task and send it to a TaskSpace.
			if (id == 0){
				BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
				print("Ilehh: This is the Ile/HH Task.\n" +
				        "Enter the input file URL:");
				String inputFile = br.readLine();
                user="user";
                
				br.close();
				Properties properties = load(inputFile);
				int stepPercentage;
				int units=0;
				
				useReceiver = properties.getProperty("use_receiver");
				download = properties.getProperty("download");
				// A missing property reaches parseInt as null and throws, ending run in the outer
				// catch.
				sequences = Integer.parseInt(properties.getProperty("number_of_sequences"));
				xmlFile = properties.getProperty("xml_file");
				program = properties.getProperty("program");
				stepPercentage = Integer.parseInt(properties.getProperty("step_percentage"));
				outputFile = properties.getProperty("output_file");
				statusFile = properties.getProperty("status_file");
				String slength = properties.getProperty("sequence_lengths");
				
				// Construct the sequence lengths array; the first token is its size.
				StringTokenizer st = new StringTokenizer(slength,",");
				// The first token is the array size, e.g. "3,100,200,300" gives {100,200,300};
				// more values than the size throw, and fewer leave trailing zeros.
				lengths=new int[Integer.parseInt(st.nextToken())];
				int i=0;
				while (st.hasMoreTokens()) {
					lengths[i]=Integer.parseInt(st.nextToken());
					i++;
				}
				
				// now check which percentage will produce how many steps...
				int steps=0;
				// Only 2, 5, 10, 20 and 25 are recognised; any other value leaves steps and units
				// at 0.
				if (stepPercentage==2 ) { steps=50;units=18424;}
				if (stepPercentage==5 ) { steps=20;units=969;}
				if (stepPercentage==10) { steps=10;units=84;}
				if (stepPercentage==20) { steps=5;units=4;}
				if (stepPercentage==25) { steps=4;units=1;}
				
				String[] tss=getSpaces();
				String space=tss[0];
				String receiverSpace=tss[1];
				
				// now set up the Partition object...
				parts=new Partition();
				parts.setObjectNumber(steps);
				parts.setModuleNumber(4);
				parts.reset();
				
				// percentSteps is 1/steps, e.g. 20 steps gives 0.05; an unmatched steps leaves it
				// at its default 0.
				if (steps==100) percentSteps=0.01f;
				if (steps==50)  percentSteps=0.02f;
				if (steps==20)  percentSteps=0.05f;
				if (steps==10)  percentSteps=0.10f;
				if (steps==5)   percentSteps=0.20f;
				if (steps==4)   percentSteps=0.25f;
				
				// create the logging and results directory.
				new File("./logs/").mkdir();
				new File("./results/").mkdir();

                // status file management
				String statusPath=statusFile.replace('/',File.separatorChar);
				// Unlike HelloWorld the status file is kept, so ids written by an earlier run stay
				// marked in taskList. A missing status_file property makes replace above throw.
				new PrintWriter(new FileWriter(statusPath,true)).close(); // creates the status file if missing.
				String line = null;
				BufferedReader br1 = new BufferedReader(new FileReader(statusPath));
				// Sized units+1 so ids 1..units index directly; a status line above units throws.
				taskList=new int[units+1];
				while ((line=br1.readLine())!=null){
					int num = Integer.parseInt(line);
					taskList[num]=1;	
				}
				br1.close();
	            
	            // Create the originating Task.
	            Ilehh ild = new Ilehh(id++,
	                                  units, 
	                                  sequences, 
	                                  xmlFile,
	                                  program, 
	                                  outputFile, 
	                                  parts, 
	                                  percentSteps,
	                                  lengths,
                                      receiverSpace,
                                      useReceiver,
                                      download,
                                      user);
				// send the task...
				print("Ilehh: Sending task.");
				// tell the space where the binaries can be downloaded from...
				String codeserver=getCodeServer();
				sendURL(space, new URL("http://"+codeserver+"/"+
				                         "testArea/bratavioFE/uploads"+
                                         "/"+user+"/"+app+"/"));
				sendAgent(space, new TaskAgent(ild,taskList,user,"ilehh"));
				print("Ilehh: Task sent to Space!");
				
				// now start the result receiver.
				if (useReceiver.equals("yes")) {
				  print("Ilehh: Starting result Receiver.");
				  Thread t = new Thread(new Receiver(receiverSpace,units,outputFile,statusFile,user,app,true));
				  t.start(); // start the Receiver.
				}
			}
			// here comes task number id..simply send the result.
			else{
				// first get the binary, if desired...
				new File("./logs/").mkdir(); // create the log directory.
				logWriteName = "./logs/"+user+"."+app;
				new PrintWriter(new FileWriter(logWriteName,true)).close(); // creates the log file if missing.
				program = program.replace('/',File.separatorChar);
				outputFile = outputFile.replace('/',File.separatorChar);
				boolean found;
				
				int hits=0;
				ProcessManager proc = new ProcessManager(); // The object that will handle the execution of the binary software.
				
				if (download.equals("yes")) { // download the binary if it is not present.
					print("Ilehh: Checking binary. Will download if not present.");
					// Takes the text after the last separator; with no separator lastIndexOf gives
					// -1 and the whole path is used.
					String temp = program.substring(program.lastIndexOf(File.separatorChar)+1,program.length());
					proc.getResource(program,temp,true,true);
				}
				// construct the composition string to be embedded in the file...
				composition = parts.getPercentages(percentSteps);
				print("Ilehh: Task "+String.valueOf(id));
				String comp=composition[0]+",";
				// Joins with commas, e.g. {0.2,0.3,0.5} gives "0.2,0.3,0.5".
				for (int l=1;l<composition.length-1;l++) comp+=composition[l]+",";
				comp+=composition[composition.length-1];
				
				// construct motifs database...
				new MotifsParser(xmlFile);
				// Entries are read through a static method; MotifsParser.reset() runs only after
				// the loops, so an exception before then skips it.
				ArrayList databases = MotifsParser.getEntries(); // this is the motifs database.
				
				// Opened without append, so an existing file at this path is overwritten.
				if (useReceiver.equals("no")) pw=new PrintWriter(new FileWriter(outputFile,false));
				
				time=System.currentTimeMillis(); // measure execution time.
				int embedMode=-1;
				/*
				 * embedMode selects how the composition is set on the entry:
				 * 0 - setComposition(composition,false)
				 * 1 - setComposition(composition,true)
				 */
				
				// loop over motifs, embedding modes, lengths and sequences.
				int maxEmbedMode=2; 
				// With these bounds only embedMode 1 runs. res holds one row per entry, mode and
				// length, e.g. 5 entries, 1 mode, 3 lengths give 15 slots.
				int minEmbedMode=1;
				String[] res = new String[lengths.length*(maxEmbedMode-minEmbedMode)*databases.size()];
				int curr = 0; // number of results so far
				for (int k=0; k < databases.size();k++) { // loop over motifs
					DatabaseEntry entry = (DatabaseEntry)databases.get(k);
					String dbName = entry.getName();
					for (embedMode=minEmbedMode; embedMode < maxEmbedMode; embedMode++) { // loop over different embedding modes
					    // set the embedding mode
						if (embedMode==0) entry.setComposition(composition,false);
						if (embedMode==1) entry.setComposition(composition,true);
						for (int m=0;m<lengths.length;m++) { // loop over different target sequence lengths
							for (int n=0;n<sequences;n++) { // loop over the number of sequences desired.
							    // generate the RNA modules (mutations etc)
								List rnaModules = SequenceGenerator.embedModules
								                  (entry.generateModules(rand),
								                  lengths[m],composition,rand);
								// A null result counts as a miss but still adds to the sequences
								// denominator of the row.
								if (rnaModules!=null){
								  String modules=(String)rnaModules.get(0);
								  int[] selSubseqs=(int[])rnaModules.get(1);
								
								  // execute and match
								  String result = proc.execute(program+" n "+modules);
								  found=Matcher.match(entry.getStructures(),result,
				                                      selSubseqs,entry.getConstraints());
								  if (found) hits++;
								}
							}
							// Tab-separated row: entry name, composition, embedMode, length,
							// hits/sequences, e.g. "...\t1\t100\t7/20".
							String buffer = dbName+"\t"+comp+"\t"+String.valueOf(embedMode)+"\t"+
							                lengths[m]+"\t"+
							                String.valueOf(hits)+"/"+String.valueOf(sequences);
							res[curr]=buffer;
							curr++;
							// write to pw only if there is no Receiver.
							if (useReceiver.equals("no")) {
							    pw.println(buffer);
							    pw.flush();
							}
							// Reset per length so each row counts only its own sequences.
							hits=0; // reset hits...
						}
					}
				}	
				
				MotifsParser.reset();
				if (useReceiver.equals("no")) {
				    // Integer division, e.g. 150000 ms gives 2 minutes.
				    pw.println((System.currentTimeMillis()-time)/1000/60+" minutes"); // execution time.
				    pw.close();
				}
				else {
					// create the result and send it...
					Result r = new Result(id, res); // the result object to be sent.
					send(resultSpace, r);
				}
			}
		} catch(Exception e) {	e.printStackTrace(); System.out.println("lawl"); if (pw!=null) pw.close();}	
	}
}
