/*
 * Uploads an in-memory byte buffer in two network steps run as AsyncTasks. Step 1 posts the
 * buffer's MD5, the user's UID and a verification hash, and reads back JSON with token, key and
 * url. Step 2 posts a multipart form with key, token and the file bytes to that url, then stores
 * the returned "fid" in fileId. The outer class holds token, key, url and fileId, and both tasks
 * read or write them. Each task's onPostExecute calls nextStep() on success or an error method on
 * failure. Progress is transferredBytes divided by getTotalLength(), whose fixed size estimates
 * progressOffset corrects as real sizes become known.
 */
package am.imsdk.d.transfer;

import am.a.a.socket.Packet;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.os.AsyncTask;

import imsdk.data.IMMyself;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUploader extends FileTransferTask
{
	/**
	 * The same boundary goes in the Content-Type header and in every delimiter of the body, so the
	 * two must stay identical.
	 */
	private static String boundary = "----WebKitFormBoundaryLL7ybo6JOpDyMqfb";
	/**
	 * Must be non-null and non-empty before start(), otherwise start() only logs an error.
	 */
	public byte[] mBuffer;
	/**
	 * Stays "" until the upload response supplies "fid".
	 */
	public String fileId;
	
	/**
	 * Written by TokenFetchTask.onPostExecute and read by step 2, so step 2 only has values after
	 * step 1 succeeds.
	 */
	private String token;
	private String key;
	private String url;
	
	public FileUploader()
	{
		// Matches the two cases handled in onStep.
		stepCount    = 2;
		timeoutSeconds = 20;
		
		mBuffer       = null;
		fileId        = "";
		
		token = "";
		key = "";
		url = "";
	}
	
	@Override
	public final void start()
	{
		if (mBuffer == null)
		{
			DTLog.e("mBuffer == null");
			return;
		}
		
		if (mBuffer.length == 0)
		{
			DTLog.e("mBuffer.length == 0");
			return ;
		}
		
		// Only reached with a usable buffer, so an empty buffer never begins the step sequence.
		super.start();
		
	}
	@Override
	public final void check()
	{
		if (mBuffer == null) 
		{
			doneWithIMSDKError();
			return;
		}
		
		if (mBuffer.length == 0) 
		{
			doneWithIMSDKError();
			return;
		}
		
		// 262144 bytes is 256 KiB; a larger buffer fails with a message instead of the generic
		// error.
		if (mBuffer.length > 262144)
		{
			DTLog.d("mBuffer.length:" + mBuffer.length);
			fail("File to Upload is Over Size.");
			return;
		}
		
		// The UID is hashed into the token request, so UID 0 and any state other than Logined both
		// end the task before any network call.
		if (IMPrivateMyself.getInstance().getUID() == 0)
		{
			doneWithIMSDKError();
			return;
		}
		
		if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
		{
			doneWithIMSDKError();
			return;
		}
	}
	
	@Override
	public final void onStep(int stepNum)
	{
		// Step 1 fetches credentials, step 2 uploads with them, and any other step number does
		// nothing.
		switch (stepNum) 
		{
			case 1:
			{
				TokenFetchTask task = new TokenFetchTask();
				task.execute(mBuffer);
			}
			break;
			case 2:
			{
				if (token.length() == 0) 
				{
					doneWithIMSDKError();
					break;
				}
				
				if (key.length() == 0) 
				{
					doneWithIMSDKError();
					break;
				}
				
				if (url.length() == 0) 
				{
					doneWithIMSDKError();
					break;
				}
				
				// FileUploadTask has its own token, key and url fields that hide the outer ones,
				// so the values must be copied in before execute().
				FileUploadTask task = new FileUploadTask();
				task.token = token;
				task.key = key;
				task.url = url;
				task.execute(mBuffer);
			}
			break;
			default:
			break;
		}
	}
	@Override
	public final void onPrepare()
	{
	}
	@Override
	public final void onDone()
	{
		
	}
	@Override
	public final void onFailed(String errorMsg)
	{
	}

	// Expected number of bytes sent and received over the whole upload;
	// progressOffset corrects for the difference to the actual sizes.
	@Override
	public final long getTotalLength()
	{
		// Returning 1 rather than 0 keeps the progress division from dividing by zero.
		if (mBuffer == null) 
		{
			DTLog.e("mBuffer == null");
			return 1;
		}
		
		long total = 0;
		
		// For a 1000-byte buffer the estimate is 101 + 538 + 701 + 769 + 1000 + 107 = 3216, plus
		// progressOffset.
		int requestTokenSendLength = 101;
		total += requestTokenSendLength;
		
		int respondTokenRecvLength = 538;
		total += respondTokenRecvLength;
		
		int beforeFileContentLength = 701;
		total += beforeFileContentLength;
		
		int beforeFileBytesLength   = 769;
		total += beforeFileBytesLength;
		
		total += mBuffer.length;
		
		// 44 estimates the closing delimiter and 63 the upload response; uploadFile corrects both
		// against the real sizes.
		int endLength = 44 + 63;
		total += endLength;
		
		// progressOffset accumulates actual minus estimated sizes, so the total tracks the bytes
		// really moved.
		total += progressOffset;
		
		return total;
	}
	
	class FileUploadTask extends AsyncTask<byte[], String, String>
	{
		private String token;
		private String key;
		private String url;
		
		public FileUploadTask()
		{
			token = "";
			key = "";
			url = "";
		}

		@Override
        protected void onPreExecute() 
        {
	        // Cancelling here means onPostExecute is not called for this run, so the error is
	        // reported directly.
	        if (token.length() == 0) 
	        {
				doneWithIMSDKError();
				cancel(true);
				return;
	        }
	        
	        if (key.length() == 0) 
	        {
				doneWithIMSDKError();
				cancel(true);
				return;
	        }
	        
	        if (url.length() == 0) 
	        {
				doneWithIMSDKError();
				cancel(true);
				return;
	        }
			
		    super.onPreExecute();
        }
		
		@Override
		protected String doInBackground(byte[]... params) 
		{
			return uploadFile(params);
		}
		
		@Override
        protected void onPostExecute(String result) 
        {
			super.onPostExecute(result);
			
			// An empty result comes from a non-200 status or an IOException in uploadFile.
			if (result.length() == 0) 
			{
				doneWithIMSDKError();
				return;
			}
			
			try 
			{
				JSONObject json = new JSONObject(result);
				// A response without "fid" throws JSONException and ends in an IMSDK error.
				fileId = json.getString("fid");
            } 
			catch (JSONException e) 
			{
	            e.printStackTrace();
	            
	            doneWithIMSDKError();
	            return;
            }
			
			nextStep();
        }
		
		private String uploadFile(byte[]... params) 
		{
			// Only the first buffer passed to execute() is uploaded.
			byte[] buffer = params[0];
			
			String dashes = "--";
			String crlf = "\r\n";
			String contentType = "multipart/form-data";
			
        	try 
        	{
        		HttpURLConnection conn = null;
        		URL uploadUrl = new URL(url);
				conn = (HttpURLConnection) uploadUrl.openConnection();
				conn.setReadTimeout(5000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", contentType + ";boundary=" + boundary);
				
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(crlf).append(dashes).append(boundary).append(crlf);
				stringBuilder.append("Content-Disposition: form-data; name=\"key\"" + crlf).append(crlf).append(key).append(crlf);
				stringBuilder.append(dashes).append(boundary).append(crlf);
				
				stringBuilder.append("Content-Disposition: form-data; name=\"token\"" + crlf).append(crlf);
				stringBuilder.append(token).append(crlf).append(dashes).append(boundary).append(crlf);
				
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
				byte[] bytes = stringBuilder.toString().getBytes();
				dos.write(bytes);
				transferredBytes += bytes.length;
				// The estimate for this part is 701; for example, a 711-byte header adds 10 to
				// progressOffset.
				progressOffset += bytes.length - 701;
				reportProgress(100.0 * transferredBytes / getTotalLength());
				
				// the same builder is written again, now with the file part header appended
				stringBuilder.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + "filename" + "\"" + crlf);
				stringBuilder.append(crlf);
				
				bytes = stringBuilder.toString().getBytes();
				dos.write(bytes);
				transferredBytes += bytes.length;
				// The estimate here is 769, adjusted the same way against the bytes just written.
				progressOffset += bytes.length - 769;
				reportProgress(100.0 * transferredBytes / getTotalLength());
				
				// The file bytes are already counted exactly in getTotalLength(), so
				// progressOffset is not adjusted.
				dos.write(buffer);
				transferredBytes += buffer.length;
				reportProgress(100.0 * transferredBytes / getTotalLength());
				
				stringBuilder = new StringBuilder();
				// A trailing "--" after the boundary marks the end of the multipart body.
				stringBuilder.append(crlf).append(dashes).append(boundary).append(dashes).append(crlf);
				bytes = stringBuilder.toString().getBytes();
				dos.write(bytes);
				
				dos.flush();
				dos.close();
				
				transferredBytes += bytes.length;
				progressOffset += bytes.length - 44;
				reportProgress(100.0 * transferredBytes / getTotalLength());
				
				// Only status 200 is accepted; any other status returns "", which onPostExecute
				// turns into an error.
				if (conn.getResponseCode() != 200) 
				{
					conn.disconnect();
					return "";
				}

				InputStream is = conn.getInputStream();
				
				int responseContentLength = 63;
				int recvLength = 0;
				int currentRecvLength = 0;
				int bufferSize = 1024;
				byte[] response = new byte[bufferSize];
				
				// read() may return fewer bytes than asked, so this loops until end of stream or
				// until 1024 bytes are filled.
				while (currentRecvLength != -1 && recvLength < bufferSize) 
				{
					currentRecvLength = is.read(response, recvLength, bufferSize - recvLength);
					if (currentRecvLength != -1) recvLength += currentRecvLength;
				}
				
				// A full buffer means the response may be longer than what was kept; this is only
				// logged.
				if (recvLength == bufferSize) 
				{
					DTLog.e("recvLength == " + bufferSize);
				}
				
				transferredBytes += recvLength;
				progressOffset += recvLength - responseContentLength;
				reportProgress(100.0 * transferredBytes / getTotalLength());
				
				is.close();
				conn.disconnect();
			
				// Only the bytes actually received are decoded, as UTF-8.
				return new String(response, 0, recvLength, "UTF8");
			}
        	catch (IOException e) 
        	{
        		e.printStackTrace();
        		doneWithIMSDKError();
        		return "";
			}
		}
		
	}
	class TokenFetchTask extends AsyncTask<byte[], String, String>
	{
		@Override
		protected String doInBackground(byte[]... params) 
		{
			return fetchToken(params);
		}
		
		@Override
        protected void onPostExecute(String result) 
        {
			super.onPostExecute(result);
			
			if (result == null) 
			{
				result = "";
			}
			
			if (result.length() == 0) 
			{
				// An empty or unparseable token reply is a server error, unlike the IMSDK errors
				// used for local checks.
				doneWithServerError();
				return;
			}
			
			try 
			{
				JSONObject json = new JSONObject(result);
				token = json.getString("token");
				key = json.getString("key");
				url = json.getString("url");
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				DTLog.e("upload result: " + result + "\n" + e.getMessage());
				doneWithServerError();
				return;
			}	
			
			nextStep();
        }
		private String fetchToken(byte[]... params) 
		{
        	try 
        	{
        		return requestToken(params[0]);
			} 
        	catch (IOException e) 
        	{
        		e.printStackTrace();
				DTLog.e("fetchToken error! params[0]=" + params[0]);
        		return "";
			}
		}
		private String requestToken(byte[] buffer) throws IOException
		{
    		HttpClient client = new DefaultHttpClient();
    		client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
    		
    		// The MD5 of the file content is sent as "hash" and also feeds the verification code.
    		String md5String = DTTool.getMD5String(buffer);
    		HttpPost post = buildTokenRequest(md5String);
    		HttpResponse response;
    		// An UnknownHostException is retried once with a freshly built request; a second
    		// failure goes to fetchToken, which returns "".
    		try {
    			response = client.execute(post);
    		}catch(UnknownHostException e) {
    			post = buildTokenRequest(md5String);
    			response = client.execute(post);
    		}
			
			long requestContentLength = post.getEntity().getContentLength();
			int requestTokenSendLength = 101;
			
			// Assigned rather than added, so the byte count starts from this request's body
			// length.
			transferredBytes = requestContentLength;
			progressOffset += requestContentLength - requestTokenSendLength;
			reportProgress(100.0 * transferredBytes / getTotalLength());
			
			if (response == null) 
			{
				DTLog.e("response == null");
				return "";
			}
			
			InputStream is = response.getEntity().getContent();
			int recvLength = 0;
			int currentRecvLength = 0;
			int bufferSize = 1024;
			byte[] recv = new byte[bufferSize];
			
			// HttpEntity reports a negative length when it is unknown, which then fails the
			// equality check below.
			long responseContentLength = response.getEntity().getContentLength();
			
			while (currentRecvLength != -1 && recvLength < bufferSize) 
			{
				currentRecvLength = is.read(recv, recvLength, bufferSize - recvLength);
				if (currentRecvLength != -1) recvLength += currentRecvLength;
			}
			
			// A length mismatch, including any body over 1024 bytes, returns "" and becomes a
			// server error.
			if (responseContentLength != recvLength) 
			{
				DTLog.e("responseContentLength != recvLength");
				return "";
			}
			
			transferredBytes += responseContentLength;
			progressOffset += responseContentLength - 538;
			reportProgress(100.0 * transferredBytes / getTotalLength());
			
			return new String(recv, 0, recvLength, "UTF8");
		}

		private HttpPost buildTokenRequest(String md5String) throws IOException
		{
			String connectUrl = "http://media-host.example" + ":8889/file/upload";
			HttpPost request = new HttpPost(connectUrl);
			
			// For UID 42, vercode is the MD5 of the hash string followed by "42".
			String code = DTTool.getMD5String(md5String + IMPrivateMyself.getInstance().getUID());
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("hash", md5String));
			nameValuePairs.add(new BasicNameValuePair("fromuid", String.valueOf(IMPrivateMyself.getInstance().getUID())));
			nameValuePairs.add(new BasicNameValuePair("vercode", code));
			
	        // The three fields are form-encoded as UTF-8 into the request body.
	        UrlEncodedFormEntity params = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
	        request.setEntity(params);
	        
	        return request;
		}
	}
	
	/**
	 * Passes every write to the wrapped stream and adds the byte count to bytesWritten; the
	 * listener is only stored.
	 */
	public static final class CountingOutputStream extends FilterOutputStream 
	{
		private final Packet.StateListener listener;
		private long bytesWritten;
		
		private CountingOutputStream(OutputStream out, Packet.StateListener listener) 
		{
			super(out);
			this.listener = listener;
			this.bytesWritten = 0;
		}
		
		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			out.write(buf, off, len);
			bytesWritten += len;
		}
		
		@Override
		public void write(int b) throws IOException {
			out.write(b);
			bytesWritten++;
		}
	}
	
	/**
	 * Wraps another entity and delegates writeTo without change.
	 */
	public final class ProgressEntity extends HttpEntityWrapper
    {
        private FileUploader uploader;

        private ProgressEntity(final HttpEntity entity) 
        {
            super(entity);
        }
        
        @Override
        public void writeTo(OutputStream outstream) throws IOException
        {
            super.writeTo(outstream);
        }
    }
}
