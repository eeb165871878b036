package unnamed;

/** Thrown when the network or a resource it serves cannot be reached. */
public final class BattleException extends Exception {
}
