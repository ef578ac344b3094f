/*
 * A single no-argument callback with a run method, returning nothing.
 */
package am.a.a.socket;

public interface Action {
	public void run();
}
