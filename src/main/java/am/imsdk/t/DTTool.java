/*
 * Static helpers for converting IDs to and from lowercase hex strings, computing MD5 hex digests
 * of bytes or UTF-8 text, Base64 encoding and decoding of UTF-8 text, parsing JSON and creating
 * directories. The MD5 and Base64 helpers report bad input through DTLog.e, which writes to logcat
 * and the error file, and return an empty string; the JSON helper returns null. The hex pair is
 * meant to round-trip, and parsing checks this and logs a mismatch.
 */
package am.imsdk.t;

import android.util.Base64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 静态工具类。
 */
public final class DTTool {
	
	/**
	 * The group ID is the team ID as lowercase hex without padding: 255 gives ff, and -1 gives
	 * sixteen f characters (two's complement).
	 */
	public static String getGroupIDFromTeamID(long teamID) {
		return getSecretString(teamID);
	}
	
	public static long getTeamIDFromGroupID(String groupID) {
		return getUnsecretLongValue(groupID);
	}
	
	public static String getSecretString(long value) {
		String s = Long.toHexString(value);
		return s;
	}
	
	public static String getSecretString(int value) {

		String s = Integer.toHexString(value);
		return s;
	}
	
	public static long getUnsecretLongValue(String s) {
		// Throws NumberFormatException for null, non-hex text or a value above Long.MAX_VALUE; a
		// leading minus sign is accepted.
		long result = Long.parseLong(s, 16);
		
		// Round-trip check: 0ff or FF both parse to 255, whose hex is ff, so the mismatch is
		// logged but 255 is still returned.
		if (!getSecretString(result).equals(s)) {
			DTLog.e("!getSecretString(result).equals(string) , string=" + s + " result=" + result);
		}
		return result;
	}

	public static Long getUnsecretIntValue(String s) {
		// Same parse and check as getUnsecretLongValue, with the result returned boxed.
		Long result = Long.parseLong(s, 16);
		if (!getSecretString(result.longValue()).equals(s)) {
			DTLog.e("!getSecretString(result).equals(string) , result=" + result + " string=" + s);
		}
		return result;
	}
	
	/**
	 * 获取一块buffer的MD5。
	 * @param buffer: 一块内存
	 * @return 返回字符串。
	 */
	public static String getMD5String(byte[] buffer) {
		if (buffer == null) {
			DTLog.e("buffer == null");
			return "";
		}
		if (!(buffer instanceof byte[])) {
			DTLog.e("!(buffer instanceof byte[])");
			return "";
		}
		// Empty input also returns an empty string, so callers cannot tell it apart from a
		// failure.
		if (buffer.length == 0) {
			DTLog.e("buffer.length == 0");
			return "";
		}
		byte[] mdbyte = null;
		try {
			mdbyte = MessageDigest.getInstance("MD5").digest(buffer);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			DTLog.e("NoSuchAlgorithmException error!");
			return "";
		}
		
		// Two hex characters per byte, so 32 for the 16-byte MD5 digest.
		StringBuilder sb=new StringBuilder(mdbyte.length<<1);
		for(byte b:mdbyte){
			// b & 0xFF turns the signed byte into 0–255, so -1 becomes 255 (ff); values under 16
			// get a leading zero, so 10 becomes 0a rather than a.
			if ((b&0xFF)<16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(b&0xFF));
		}
		return sb.toString();
	}
	
	/**
	 * 获取一个string的MD5。
	 * @param string: 一个字符串。
	 * @return 返回字符串。
	 */
	@SuppressWarnings("deprecation")
	public static String getMD5String(String string) {
		
		if (string == null) {
			DTLog.e("string == null");
			return "";
		}
		if (!(string instanceof String)) {
			DTLog.e("!(string instanceof String)");
			return "";
		}
		if (string.length() == 0) {
			DTLog.e("string.length() == 0");
			return "";
		}
		byte[] mdbyte = null;
		try {
			// Hashes the UTF-8 bytes, so the digest matches one computed over the same text
			// encoded as UTF-8 elsewhere.
			mdbyte = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			DTLog.e("NoSuchAlgorithmException error!");
			return "";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			DTLog.e("UnsupportedEncodingException error! string=" + string);
			return "";
		}
		StringBuilder sb=new StringBuilder(mdbyte.length<<1);
		for(byte b:mdbyte){
			if ((b&0xFF)<16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(b&0xFF));
		}
		return sb.toString();
	}
	
	/**
	 * base64编码。
	 * @param string: 要编码的字串
	 * @return 返回编码后的字串，空为编码失败。
	 */
	public static String getBase64EncodedString(String string) {
		
		if (string == null) {
			DTLog.e("string == null");
			return "";
		}
		byte[] srcBytes = null;
		
		try {
			srcBytes = string.getBytes("UTF8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			DTLog.e("UnsupportedEncodingException error! string=" + string);
			return "";
		} 
		/* 仅编码，不加换行符等 */
		return Base64.encodeToString(srcBytes, Base64.NO_WRAP);
	}
	
	/**
	 * base64解码。
	 * @param string: 要解码的字串
	 * @return 返回解码后的字串，空为解码失败。
	 */
	public static String getBase64DecodedString(String string) {
		if (string == null) {
			DTLog.e("string == null");
			return "";
		}
		byte[] srcBytes = null;
		try {
			// Malformed Base64 throws IllegalArgumentException, which is logged and turned into an
			// empty string.
			srcBytes = Base64.decode(string, Base64.NO_WRAP);
		} catch (IllegalArgumentException ex) {
			DTLog.e("IllegalArgumentException error! string=" + string);
			return "";
		}
		try {
			// The String constructor replaces bytes that are not valid UTF-8 with U+FFFD instead
			// of raising an error.
			return new String(srcBytes,"UTF8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			DTLog.e("UnsupportedEncodingException error!");
			return "";
		}
	}
	
	/**
	 * 将String转json
	 * @param msg: 需要转json的String
	 * @return 返回json对象，解码失败返回null。
	 */
    public static JSONObject getJsonObject(String msg) {
        JSONObject json = null;
        try {
            // Text that is not a JSON object throws JSONException, and the method then returns
            // null.
            json = new JSONObject(msg);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

	/**
	 * 检测路径是否存在，并且不是文件,不存在则创建
	 * @param fullPath: 检测路径
	 */
	public static synchronized void checkCreateDirectory(String fullPath) {
		File filepath;
		filepath = new File(fullPath);
		// A path that exists as a regular file also reaches mkdirs, which then fails, so the error
		// is logged and the file is left in place.
		if (!filepath.exists() || !filepath.isDirectory()) {
			// mkdirs also creates any missing parent directories; the method is synchronized on
			// DTTool.class so concurrent calls do not race on the same path.
			boolean result = filepath.mkdirs();
			if (result == false) {
				DTLog.e("filepath is can't create ! fullPath=" + fullPath);
			}
		}
	}
}
