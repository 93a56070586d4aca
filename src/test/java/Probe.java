import bratavio.system.Agent;

/**
 * Test agent: on a node it waits for the message stored at key and sends it
 * back to the test's socket at reply, key first.
 */
public class Probe extends Agent {
    String key;
    String reply;

    public Probe(String key, String reply) {
        this.key = key;
        this.reply = reply;
    }

    public void run() {
        // the node's server runs agents itself, so the wait happens on a thread of its own
        new Thread(() -> {
            try {
                // node.getMessageStore().get(key) waits until a message for key is stored; probe()
                // reads the key before the value.
                sendDirectMessage(reply, key, node.getMessageStore().get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
