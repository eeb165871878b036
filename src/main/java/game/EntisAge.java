/*
 * Serves as the game's MIDlet, which the platform drives through startApp, pauseApp and
 * destroyApp. startApp creates and starts the Audio engine on its first run, and later only clears
 * the engine's paused flag. The static getters read application properties through the instance
 * that the constructor stores, so the MIDlet must be constructed before they are called.
 * resolveServerUrl picks the fixed gameUrl when the shardUrl property is "none", and otherwise
 * asks the shard server for a socket address.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Audio;
import unnamed.BattleException;
import unnamed.ConnectionOpener;

/** The root class of the game itself. */
public class EntisAge extends MIDlet {
	/** The game version. */
	public static String version = "1.01";

	/**
	 * Assigned in the constructor; quit and every property getter dereference it.
	 */
	public static EntisAge instance;

	public Audio engine;
	
	//Application properties, read on first use
	private static String baseUrl = null;
	/**
	 * Each cache is filled on first use, and is read again while getAppProperty returns null for
	 * it.
	 */
	private static String gameUrl = null;
    private static String shardUrl = null;
    private static String packageKey = null;

	public EntisAge() {
		instance = this;
	}

	public void startApp() throws MIDletStateChangeException {
		// The engine is null on the first start and again after destroyApp, so a fresh Audio is
		// created then.
		if (engine == null)
			(engine = new Audio()).start();
		else
			engine.paused = false;
	}

	public void pauseApp() {
		engine.paused = true;
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		engine = null;
	}

	public static void quit() {
        ConnectionOpener.closeConnections();
		Audio.finished = true;
		instance.notifyDestroyed();
	}
	
    public static String getBaseUrl() {
        if (baseUrl == null) baseUrl = instance.getAppProperty("baseUrl");
        return baseUrl;
    }

    public static String getPackageKey() {
        if (packageKey == null) packageKey = instance.getAppProperty("packageKey");
        return packageKey;
    }

    public static String resolveServerUrl(String token) throws BattleException {
        String url = null;
        if (getShardUrl().equals("none")) {
            if (gameUrl == null) gameUrl = instance.getAppProperty("gameUrl");
            url = gameUrl;
        } else {
            url = requestSocketUrl(token);
        }
        return url;
    }
    
    private static String getShardUrl() {
        if (shardUrl == null) shardUrl = instance.getAppProperty("shardUrl");
        return shardUrl;
    }
    
    /** Asks the shard server for the game server address, trying at most twice. */
    private static String requestSocketUrl(String token) throws BattleException {
        String socketUrl = "";
        boolean failed = true;
        int n = 0;
        // At most two attempts: failed starts true so the first pass always runs, and only an
        // IOException sets it again to allow the second.
        while (n < 2 && failed) {
            failed = false;
            try {
                StreamConnection shardConnection = ConnectionOpener.open(getShardUrl());
                // A null connection ends the lookup at once without a retry, and resolveServerUrl
                // then returns null.
                if (shardConnection == null) return null;
                DataOutputStream outbound = shardConnection.openDataOutputStream();
                DataInputStream inbound = shardConnection.openDataInputStream();
                outbound.writeUTF(token);
                outbound.flush();
                socketUrl = "socket://" + inbound.readUTF();
                outbound.close();
                inbound.close();
                shardConnection.close();
            } catch (IOException e) {
                failed = true;
            }
            n++;
        }
        // failed is still true here only when both attempts threw IOException.
        if (failed) throw new BattleException();
        return socketUrl;
    }
}
