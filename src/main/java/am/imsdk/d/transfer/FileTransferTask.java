/*
 * Abstract base for file transfers, giving subclasses shared byte counters for progress and a
 * required getTotalLength.
 */
package am.imsdk.d.transfer;

import am.imsdk.action.ActionBase;

public abstract class FileTransferTask extends ActionBase {
	private static String fileHost;
	private static String fileHostIp;
	static {
		fileHost = "file.server.example";
		fileHostIp = "203.0.113.10";
	}
	
	protected long progressOffset;
	protected long transferredBytes;
	
	public abstract long getTotalLength();
}
