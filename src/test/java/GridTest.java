/*
 * Starts one local grid for the whole class: an HTTP code server serving files from the project
 * directory, two Space processes and two Node processes launched through Runner, all set up by a
 * properties file fetched from the code server. Ports, addresses and the process list are static,
 * set once in startGrid and read by every test; stopGrid destroys every process start recorded,
 * including ones a test launched. Tests drive the grid through the shared Communicator or raw
 * opcode streams, run apps such as HelloWorld and Ilehh as child processes fed from an input file,
 * and check the files they write, polling rather than sleeping a fixed time.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import bratavio.system.Communicator;
import bratavio.system.LogAgent;
import bratavio.system.Result;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs run against a real grid on 127.0.0.1: a code server, the task and
 * the result Space and two Nodes, each started through Runner as the README
 * says, in a working directory of its own under target/grid.
 */
class GridTest {
    /**
     * Absolute form of the JVM's working directory; the code server serves files below it, and
     * paths in URLs such as /target/classes/ resolve against it.
     */
    static final Path ROOT = Path.of("").toAbsolutePath();
    /**
     * Every generated file and each process's working directory go under here; startGrid empties
     * it first so no earlier run's logs or status files reach the assertions.
     */
    static final Path GRID = ROOT.resolve("target/grid");
    /**
     * Client used by every test for the Communicator calls to spaces and nodes.
     */
    static final Communicator CLIENT = new Communicator();
    static HttpServer codeServer;
    static String code;
    /**
     * First of five consecutive free ports: spacePort, spacePort + 1 and spacePort + 2 for the
     * task, result and third spaces, then two for the nodes' servers.
     */
    static int spacePort;
    static int workerPort;
    static String taskSpace;
    static String resultSpace;
    /**
     * Every process start launched, so stopGrid can end them even when a test fails before its own
     * cleanup.
     */
    static List<Process> started = new ArrayList<>();

    @BeforeAll
    static void startGrid() throws Exception {
        // Files.walk lists a directory before its contents, so the reverse order deletes files
        // before the directories holding them; File::delete fails quietly on a directory that is
        // not yet empty.
        if (Files.exists(GRID)) {
            try (Stream<Path> files = Files.walk(GRID)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(GRID);
        // Port 0 lets the system pick a free port, read back below into code; a backlog of 0 means
        // the system default.
        codeServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        codeServer.createContext("/", exchange -> {
            // The request path minus its leading slash is resolved under ROOT and normalized, so
            // "/target/classes/" maps into the project while a path whose ".." leads out of ROOT
            // fails the startsWith check and gets 404.
            Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
                // A length of -1 sends headers only, with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                // HEAD gets the status alone, so a client can learn that a file exists without
                // downloading it.
                exchange.sendResponseHeaders(200, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                // The length is sent up front, so the body goes out with a fixed size rather than
                // chunked.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Every branch must end the exchange; this one close covers all three.
            exchange.close();
        });
        codeServer.start();
        code = "127.0.0.1:" + codeServer.getAddress().getPort();

        spacePort = freePorts(5); // three spaces, then two workers
        // nodesRegisterRunTasksAndStoreMessages expects the two nodes at workerPort and workerPort
        // + 1.
        workerPort = spacePort + 3;
        taskSpace = "127.0.0.1:" + spacePort;
        resultSpace = "127.0.0.1:" + (spacePort + 1);
        String resources = code + "/target/classes/";
        try (Stream<Path> jars = Files.list(ROOT.resolve("target/lib"))) {
            for (Path jar : jars.collect(Collectors.toList())) {
                resources += "," + code + "/target/lib/" + jar.getFileName();
            }
        }
        // Every process reads this one file through the code server, since start passes its URL to
        // Runner; spaces names the task space before the result space.
        write("bratavio.properties", "resources=" + resources + "\nspaces=" + taskSpace + "," + resultSpace
                + "\nspace_port=" + spacePort + "\nworker_port=" + workerPort
                + "\nmaximum_tasks=1000\ncodeserver=" + code + "/stubs\n");

        // space2 starts only once space1 has printed that it holds spacePort, so space2 reports
        // spacePort + 1 as spaceBindsTheNextFreePortAndLogs expects.
        start("space1", "bratavio.system.Space", null);
        waitForLine("space1", "Space: Running on port " + spacePort);
        start("space2", "bratavio.system.Space", null);
        waitForLine("space2", "Space: Running on port " + (spacePort + 1));
        // Nodes start once both spaces run, and startup returns only after the task space counts
        // both, so every test begins with two registered nodes.
        start("node1", "bratavio.system.Node", null);
        start("node2", "bratavio.system.Node", null);
        waitUntil(() -> nodeCount(taskSpace) == 2);
    }

    @AfterAll
    static void stopGrid() throws Exception {
        // destroy then waitFor on each, so all processes have ended before the code server stops;
        // processes a test already ended are in the list too.
        for (Process p : started) {
            p.destroy();
            p.waitFor();
        }
        // Stops at once, without waiting for exchanges in progress.
        codeServer.stop(0);
    }

    @Test
    void spaceBindsTheNextFreePortAndLogs() throws Exception {
        // space2's printed line shows it took spacePort + 1, and its system log sits under logs/
        // in its own working directory.
        assertTrue(output("space2").contains("Space: Running on port " + (spacePort + 1)));
        assertTrue(Files.exists(GRID.resolve("space2/logs/system.system")));
        assertEquals(0, nodeCount(resultSpace));
        // Waited for again because nodes from an earlier test may still be registering anew after
        // running tasks.
        waitUntil(() -> nodeCount(taskSpace) == 2);
        assertEquals(2, ((Object[]) ask(taskSpace, 10)).length); // the idle nodes
    }

    @Test
    void nodesRegisterRunTasksAndStoreMessages() throws Exception {
        // Opcode 11 answers with the address of each registered node; they are compared as a set
        // because their order is not fixed.
        Set<Object> nodes = new HashSet<>(Arrays.asList((Object[]) ask(taskSpace, 11)));
        assertEquals(Set.of("127.0.0.1:" + workerPort, "127.0.0.1:" + (workerPort + 1)), nodes);

        // a connection closed before any object must not stop a node's server
        for (int port = workerPort; port <= workerPort + 1; port++) {
            new Socket("127.0.0.1", port).close();
        }
        // three tasks on two nodes: the third runs only once a node has registered again
        try (ServerSocket results = new ServerSocket(0)) {
            // Results come to a server socket of the test's own, named in each HelloWorld as
            // host:port; the 30 s timeout makes accept fail instead of hanging if a result never
            // arrives.
            results.setSoTimeout(30000);
            Set<Integer> ids = new TreeSet<>();
            for (int id = 1; id <= 3; id++) {
                CLIENT.send(taskSpace, new HelloWorld(id, 3, "unused", "127.0.0.1:" + results.getLocalPort()));
            }
            for (int i = 0; i < 3; i++) {
                // Each result comes on its own connection as an int, expected 0, then a Result;
                // the TreeSet records ids in whatever order the nodes finish.
                try (Socket s = results.accept(); ObjectInputStream in = new ObjectInputStream(s.getInputStream())) {
                    assertEquals(0, in.readInt());
                    ids.add(((Result) in.readObject()).getId());
                }
            }
            assertEquals(Set.of(1, 2, 3), ids);
        }
        // A node registers again after each task it runs, so the direct message below is sent only
        // once both are back.
        waitUntil(() -> nodeCount(taskSpace) == 2);

        String node = "127.0.0.1:" + workerPort;
        // The node stores "blue" under "colour"; probe sends a Probe agent that reads it back from
        // the node's message store.
        CLIENT.sendDirectMessage(node, "colour", "blue");
        assertEquals("blue", probe(node, "colour"));
    }

    @Test
    void helloWorldWritesOneLinePerTask() throws Exception {
        // HelloWorld reads "5" from this file on stdin and makes five tasks, as the five expected
        // lines show.
        File input = write("hello.in", "5\n");
        runToEnd(start("hello", "HelloWorld", input));

        // Compared as sets because two nodes finish the tasks in any order; both files are written
        // in the app's working directory, grid/hello.
        Set<String> lines = new HashSet<>(Files.readAllLines(GRID.resolve("hello/HelloWorldOutput")));
        Set<String> expected = new HashSet<>();
        for (int i = 1; i <= 5; i++) {
            expected.add("HelloWorld: Hello World!! Task " + i);
        }
        assertEquals(expected, lines);
        // The status file lists one finished task id per line.
        assertEquals(Set.of("1", "2", "3", "4", "5"),
                new HashSet<>(Files.readAllLines(GRID.resolve("hello/HelloWorldStatus"))));
    }

    @Test
    void ilehhRunsOneTaskPerComposition() throws Exception {
        // step_percentage=20 splits 100% into five 20% parts over four places, each with at least
        // one part, which gives the four compositions below, just as Partition steps 5 objects
        // over 4 modules.
        List<String> lines = runIlehh("ilehh", "", 20);
        assertEquals(8, lines.size()); // 4 compositions, 2 motifs, 1 length
        Set<String> compositions = new HashSet<>();
        for (String line : lines) {
            String[] columns = line.split("\t");
            // Column 0 must be one of the two motif names; columns 2 and 3 match
            // sequence_lengths=1,40, and column 4 is a count over 2, the number_of_sequences set
            // in runIlehh.
            assertTrue(columns[0].equals("hairpin") || columns[0].equals("split_helix"), line);
            assertEquals("1", columns[2]);
            assertEquals("40", columns[3]);
            assertTrue(columns[4].matches("[0-2]/2"), line);
            compositions.add(columns[1]);
        }
        assertEquals(Set.of("0.4,0.2,0.2,0.2", "0.2,0.4,0.2,0.2", "0.2,0.2,0.4,0.2", "0.2,0.2,0.2,0.4"),
                compositions);
        // One status line per task, one task per composition.
        assertEquals(Set.of("1", "2", "3", "4"),
                new HashSet<>(Files.readAllLines(GRID.resolve("ilehh/IlehhStatus"))));

        // steps of 25% leave one composition, a quarter for each module
        List<String> quarter = runIlehh("quarter", "", 25);
        // Two lines, one per motif, since 100/25 = 4 parts over four places leaves a single
        // composition.
        assertEquals(2, quarter.size());
        for (String line : quarter) {
            assertEquals("0.25,0.25,0.25,0.25", line.split("\t")[1]);
        }
        // Only task 1 exists, so the status holds just that id.
        assertEquals(List.of("1"), Files.readAllLines(GRID.resolve("quarter/IlehhStatus")));
    }

    @Test
    void ilehhRunAgainSendsOnlyTheMissingTasks() throws Exception {
        // Ids 1 to 3 are marked done in advance, so TaskAgent skips them and only task 4 runs; its
        // composition is the fourth, 0.2,0.2,0.2,0.4.
        List<String> lines = runIlehh("resume", "1\n2\n3\n", 20);
        assertEquals(2, lines.size());
        for (String line : lines) {
            assertEquals("0.2,0.2,0.2,0.4", line.split("\t")[1]);
        }
        // The status now lists all four ids: the three written here and the one just run.
        assertEquals(List.of("1", "2", "3", "4"), Files.readAllLines(GRID.resolve("resume/IlehhStatus")));

        // run again with every id done: nothing is sent and the output stays as it was
        Path agentLog = GRID.resolve("space1/logs/user.ilehh");
        long sent = Files.readAllLines(agentLog).stream().filter(l -> l.contains("Sending task")).count();
        // A null status keeps the file listing 1 to 4, so the run must leave IlehhOutput as it was
        // and add no "Sending task" line to the log.
        assertEquals(lines, runIlehh("resume", null, 20));
        assertEquals(sent, Files.readAllLines(agentLog).stream().filter(l -> l.contains("Sending task")).count());
    }

    @Test
    void logAgentsSendTheLogsAndMoveThem() throws Exception {
        // true writes opcode 12 before the agent, as a space expects; the node below takes the
        // agent with no opcode.
        String space = collectLogs(resultSpace, true);
        // Each file comes back as "name:text", so the space's system log appears as system.system
        // followed by its lines.
        assertTrue(space.contains("system.system:Space: Space:"), space);
        // Sent logs are moved into logs/backup under a name ending in -system.system.
        assertTrue(Files.list(GRID.resolve("space2/logs/backup")).anyMatch(f -> f.toString().endsWith("-system.system")));

        String node = collectLogs("127.0.0.1:" + workerPort, false);
        assertTrue(node.contains("system.system:Node: Server: Running on port " + workerPort), node);
    }

    @Test
    void spacePairsMessagesForTheAskingNode() throws Exception {
        int node = workerPort + 1;
        // the holder puts first
        CLIENT.sendRemoteMessage(taskSpace, "put-first", 4001);
        // The pause lets the first call reach the space before the second, so each order really
        // happens.
        Thread.sleep(300);
        CLIENT.receiveRemoteMessage(taskSpace, "put-first", node);
        assertEquals("127.0.0.1:4001", probe("127.0.0.1:" + node, "put-first"));
        // the node asks first
        CLIENT.receiveRemoteMessage(taskSpace, "ask-first", node);
        Thread.sleep(300);
        CLIENT.sendRemoteMessage(taskSpace, "ask-first", 4002);
        assertEquals("127.0.0.1:4002", probe("127.0.0.1:" + node, "ask-first"));
    }

    @Test
    void spaceCallsWorkAsTheirOpcodesSay() throws Exception {
        // A third space on spacePort + 2, with a plain server socket standing in for a node so the
        // test can read exactly what the space sends it.
        Process spaceProcess = start("space3", "bratavio.system.Space", null);
        try (ServerSocket fakeNode = new ServerSocket(0)) {
            waitForLine("space3", "Space: Running on port " + (spacePort + 2));
            String space = "127.0.0.1:" + (spacePort + 2);
            int port = fakeNode.getLocalPort();

            CLIENT.registerNode(space, port);
            waitUntil(() -> nodeCount(space) == 1);
            URL one = new URL("http://" + code + "/one/");
            // A single URL is passed on to the registered node; readFrom takes one connection and
            // reads its one object.
            CLIENT.sendURL(space, one);
            assertEquals(one, readFrom(fakeNode)); // passed on to the nodes
            URL many = new URL("http://" + code + "/many/");
            // The array form is checked only through the space's printed output.
            CLIENT.sendURL(space, new URL[] {many});
            waitUntil(() -> output("space3").contains(many.toString()));
            // reset empties the node list, so the send and receive that follow happen with no node
            // registered.
            CLIENT.reset(space);
            waitUntil(() -> nodeCount(space) == 0);

            // With no node registered the object stays in the space, so receive returns it; the
            // pauses keep the calls in order.
            CLIENT.send(space, "first");
            Thread.sleep(300);
            assertEquals("first", CLIENT.receive(space));

            // "cleared" is queued and then reset; the next registration receives "queued", not
            // "cleared", so reset drops queued objects as well as nodes.
            CLIENT.send(space, "cleared");
            Thread.sleep(300);
            CLIENT.reset(space);
            Thread.sleep(300);
            CLIENT.send(space, "queued");
            Thread.sleep(300);
            // The space hands the queued object to the registering node and drops it from its node
            // list, which is why it registers again before deleteNode.
            CLIENT.registerNode(space, port);
            assertEquals("queued", readFrom(fakeNode)); // a registering node takes a queued task

            CLIENT.registerNode(space, port);
            waitUntil(() -> nodeCount(space) == 1);
            CLIENT.deleteNode(space, port);
            waitUntil(() -> nodeCount(space) == 0);

            // a send the space can't take fails instead of passing as done
            spaceProcess.destroy();
            spaceProcess.waitFor();
            // With the space gone, send must throw rather than return as if delivered.
            assertThrows(IOException.class, () -> CLIENT.send(space, "lost"));
        } finally {
            // Runs even when an assertion fails; destroying an ended process has no effect.
            spaceProcess.destroy();
            spaceProcess.waitFor();
        }
    }

    /**
     * Writes the per-run properties and input, runs Ilehh in its own directory and returns its
     * output lines; status becomes the IlehhStatus file first, one done id per line, where ""
     * leaves no id done and null keeps whatever file is there.
     */
    static List<String> runIlehh(String dir, String status, int step) throws Exception {
        Files.createDirectories(GRID.resolve(dir));
        if (status != null) {
            Files.writeString(GRID.resolve(dir + "/IlehhStatus"), status);
        }
        // motifs.xml is fetched from conf/ through the code server; output_file and status_file
        // name the files the tests read back.
        write(dir + ".properties", "use_receiver=yes\ndownload=yes\nnumber_of_sequences=2\n"
                + "xml_file=http://" + code + "/conf/motifs.xml\nprogram=fold\nstep_percentage=" + step + "\n"
                + "output_file=IlehhOutput\nstatus_file=IlehhStatus\nsequence_lengths=1,40\n");
        // Ilehh reads on stdin the URL of its properties file, served from target/grid by the code
        // server.
        File input = write(dir + ".in", "http://" + code + "/target/grid/" + dir + ".properties\n");
        runToEnd(start(dir, "Ilehh", input));
        return Files.readAllLines(GRID.resolve(dir + "/IlehhOutput"));
    }

    /** Waits for an app to end; one that doesn't is stopped, so its Receiver takes no later results. */
    static void runToEnd(Process app) throws Exception {
        boolean ended = app.waitFor(120, TimeUnit.SECONDS);
        app.destroy();
        assertTrue(ended, "the app did not end");
    }

    /** Sends a LogAgent and returns the logs it streams, as "name:text" for each file. */
    static String collectLogs(String address, boolean throughOpcode) throws Exception {
        StringBuilder logs = new StringBuilder();
        try (Socket s = Communicator.getSocket(address)) {
            // The output stream is created and flushed before the input stream, because
            // ObjectInputStream's constructor blocks until the peer's stream header arrives, and
            // the peer may be waiting for this side's header first.
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            if (throughOpcode) {
                out.writeInt(12);
            }
            out.writeObject(new LogAgent());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            // Each file starts with an int kind: 0 ends the stream, 1 is the system log named
            // system.system, and any other kind is followed by two objects joined as first.second.
            for (int kind = in.readInt(); kind != 0; kind = in.readInt()) {
                logs.append(kind == 1 ? "system.system" : in.readObject() + "." + in.readObject()).append(':');
                // The file's bytes follow one int each until -1; each is appended as a char, so
                // only single-byte text reads back unchanged.
                for (int b = in.readInt(); b != -1; b = in.readInt()) {
                    logs.append((char) b);
                }
            }
        }
        return logs.toString();
    }

    /**
     * Probe waits on the node until key is stored, then connects back here and writes the key and
     * its value; checking the key makes a reply for some other key fail the test.
     */
    static Object probe(String node, String key) throws Exception {
        try (ServerSocket reply = new ServerSocket(0)) {
            reply.setSoTimeout(30000);
            CLIENT.sendToNode(node, new Probe(key, "127.0.0.1:" + reply.getLocalPort()));
            try (Socket s = reply.accept(); ObjectInputStream in = new ObjectInputStream(s.getInputStream())) {
                assertEquals(key, in.readObject());
                return in.readObject();
            }
        }
    }

    static Object readFrom(ServerSocket server) throws Exception {
        // The timeout makes accept fail after 30 s instead of hanging when nothing is sent.
        server.setSoTimeout(30000);
        try (Socket s = server.accept(); ObjectInputStream in = new ObjectInputStream(s.getInputStream())) {
            return in.readObject();
        }
    }

    /** Sends a bare opcode and reads the object the Space answers with. */
    static Object ask(String space, int opcode) throws Exception {
        try (Socket s = Communicator.getSocket(space)) {
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeInt(opcode);
            // The flush sends the opcode and stream header before this side waits for the answer.
            out.flush();
            return new ObjectInputStream(s.getInputStream()).readObject();
        }
    }

    /**
     * Checked exceptions become AssertionError so nodeCount can be called from the BooleanSupplier
     * lambdas given to waitUntil, which cannot throw them.
     */
    static int nodeCount(String space) {
        try {
            return (Integer) CLIENT.workerQuery(space);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each process runs Runner.java in the launcher's source-file mode with the JDK running the
     * tests, taking the properties URL as its first argument and the class to run last; java.net
     * is opened to the unnamed module for reflective access.
     */
    static Process start(String dir, String className, File input) throws IOException {
        File home = Files.createDirectories(GRID.resolve(dir)).toFile();
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.net=ALL-UNNAMED",
                ROOT.resolve("src/main/java/Runner.java").toString(),
                code + "/target/grid/bratavio.properties"));
        if (className.endsWith("Node")) {
            command.add(code + "/target/test-classes/"); // where the nodes find Probe
        }
        command.add(className);
        // stdout and stderr both go to out.txt in the process's directory, where output and
        // waitForLine read them.
        ProcessBuilder builder = new ProcessBuilder(command).directory(home).redirectErrorStream(true)
                .redirectOutput(new File(home, "out.txt"));
        if (input != null) {
            builder.redirectInput(input);
        }
        Process process = builder.start();
        started.add(process);
        return process;
    }

    static File write(String name, String text) throws IOException {
        // Returns the file so it can serve as a process's stdin.
        return Files.writeString(GRID.resolve(name), text).toFile();
    }

    /**
     * A missing out.txt reads as "", so polls made before the process writes anything simply keep
     * waiting.
     */
    static String output(String dir) {
        try {
            return Files.readString(GRID.resolve(dir + "/out.txt"));
        } catch (IOException e) {
            return "";
        }
    }

    static void waitForLine(String dir, String line) throws Exception {
        waitUntil(() -> output(dir).contains(line));
    }

    /**
     * Polls up to 600 times at 100 ms, about 60 s, then checks once more so a condition met only
     * on the last try still passes.
     */
    static void waitUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /** The first of n ports in a row that are all free. */
    static int freePorts(int n) throws IOException {
        // Asks the system for one free port, then tries to bind each of the n ports from there; if
        // any is taken or the range runs too close to 65536 it starts over, e.g. for n = 5 and
        // first 40000, ports 40000 to 40004 must all bind.
        while (true) {
            int first;
            try (ServerSocket s = new ServerSocket(0)) {
                first = s.getLocalPort();
            }
            boolean free = first + n < 65536;
            for (int p = first; free && p < first + n; p++) {
                try (ServerSocket s = new ServerSocket(p)) {
                    s.setReuseAddress(true);
                } catch (IOException e) {
                    free = false;
                }
            }
            if (free) {
                return first;
            }
        }
    }
}
