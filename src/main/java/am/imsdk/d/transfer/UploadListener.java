/*
 * Callback with a single onComplete() notification that takes no arguments.
 */
package am.imsdk.d.transfer;

public interface UploadListener
{
	void onComplete();
}
