/*
 * Declares no methods, so it works only as a marker type.
 */
package am.imsdk.d.transfer;

public interface UploadCallback 
{
}
