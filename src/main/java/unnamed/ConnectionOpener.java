package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The game's network link: opens the shard and resource connections, keeps the one game socket,
 * sends records on it and queues the events a reader thread takes from it.
 */
public final class ConnectionOpener implements Runnable {
    /**
     * One game socket at a time; these three fields and the reader are set and cleared together
     * under the class lock.
     */
    private static StreamConnection connection;
    private static DataInputStream input;
    private static DataOutputStream output;
    /** The reader of the current link; cleared first on a deliberate close. */
    private static Thread reader;
    private static final Vector events = new Vector();

    /** Opens a stream connection, or returns null when it cannot be opened. */
    public static StreamConnection open(String url) throws BattleException {
        try {
            // The third argument asks the platform to report timeouts as exceptions. A failure to
            // open gives null here rather than an exception.
            return (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
        } catch (IOException e) {
            return null;
        }
    }

    /** Opens the game socket and starts its reader; false when it cannot be opened. */
    public static synchronized boolean connect(String url) {
        try {
            connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
            input = connection.openDataInputStream();
            output = connection.openDataOutputStream();
        } catch (Exception e) {
            // Clears any half-opened streams, so isConnected stays false after a failed open.
            closeConnection();
            return false;
        }
        // The reader starts only after both streams are set.
        reader = new Thread(new ConnectionOpener());
        reader.start();
        return true;
    }

    public static boolean isConnected() {
        return connection != null;
    }

    /** Writes one record; a broken link is left for the reader to report. */
    public static synchronized void send(DataRecord record) {
        if (output == null) return;
        try {
            DataRecord.write(output, record);
        } catch (IOException e) {
        }
    }

    public static synchronized void flush() {
        if (output == null) return;
        try {
            output.flush();
        } catch (IOException e) {
        }
    }

    public static boolean hasEvent() {
        return !events.isEmpty();
    }

    /** Takes the oldest queued event, or null when there is none. */
    public static EventCommand nextEvent() {
        // Locks the queue so that checking, reading and removing the head cannot interleave with
        // another taker.
        synchronized (events) {
            if (events.isEmpty()) return null;
            EventCommand event = (EventCommand) events.elementAt(0);
            events.removeElementAt(0);
            return event;
        }
    }

    /** The reader: queues every event until the link fails, then an event of type 2. */
    public void run() {
        Thread self = Thread.currentThread();
        // Holds the stream locally, because closeConnection nulls the field while this thread may
        // still be blocked in a read.
        DataInputStream in = input;
        try {
            // The loop ends once another close or connect replaces the reader.
            while (reader == self) {
                events.addElement(EventCommand.readCommand(in));
            }
        } catch (IOException e) {
            // Only the current reader reports a failure. A read broken by a deliberate close finds
            // the reader already cleared, so it queues nothing.
            if (reader == self) {
                events.addElement(new EventCommand((byte) 2));
                closeConnection();
            }
        }
    }

    public static synchronized void closeConnection() {
        // Cleared before the streams close, so the read they break is not reported as a lost link.
        reader = null;
        try {
            if (input != null) input.close();
            if (output != null) output.close();
            if (connection != null) connection.close();
        } catch (IOException e) {
        }
        input = null;
        output = null;
        connection = null;
    }

    /** Clears what the last link left queued. */
    public static void openConnection() {
        events.removeAllElements();
    }

    public static void closeConnections() {
        closeConnection();
        // Closes first so no new failure event is queued, then drops what is left.
        openConnection();
    }
}
