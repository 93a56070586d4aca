package bratavio.system;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to contain messages, used by a site.
 *
 */
public class MessageStore implements Serializable {

	private Map messages;

	/**
	 * Initialization of the MessageStore class.
	 */
	public MessageStore() {
		messages = new HashMap();
	}

	/**
	 * Get the message waiting at key, the method will wait until a message is
	 * at that key.
	 *
	 * @param key
	 *            The key for the requested message.
	 * @return Message at key, or null when the waiting thread is interrupted.
	 */
	public synchronized Object get(Object key) {
		// A key mapped to null reads as absent, so a waiter on it keeps waiting. The loop rechecks
		// after every wakeup because puts for any key wake all waiters.
		Object value = null;

		while ((value = messages.get(key)) == null) {

			try {
				wait();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return value;
	}

	/**
	 * Place the value in the site.
	 *
	 * @param key
	 *            The key at which to place the value; wakes the threads
	 *            waiting for a message.
	 * @param value
	 *            The value to be placed in the message store.
	 */
	public synchronized void put(Object key, Object value) {
		messages.put(key, value);
		// notifyAll rather than notify, since waiters may be blocked on different keys.
		notifyAll();
	}

	/**
	 * Clear all messages out of the message store.
	 */
	public synchronized void clear() {
		// Wakes no one; threads blocked in get keep waiting until a later put.
		messages.clear();
	}
}
