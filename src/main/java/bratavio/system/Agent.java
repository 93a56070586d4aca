/*
 * Holds a Node and a Space assigned through setters; run() does nothing here.
 */
package bratavio.system;

public class Agent extends Communicator {
    public Node node;
    public Space space;

    public void setNode(Node node) {
        this.node = node;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public void run() {
    }
}
