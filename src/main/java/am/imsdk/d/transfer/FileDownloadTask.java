/*
 * Downloads a server file in two steps: step 1 posts the file ID, the user's UID and a
 * verification code to the download endpoint and reads back a small JSON reply whose url field
 * gives the real location, and step 2 fetches that location with a GET and keeps the bytes in
 * buffer. check must run first, because it loads the UID that step 1 sends. Each step runs in its
 * own AsyncTask and calls nextStep from onPostExecute on success, while failures end the task
 * through doneWithIMSDKError, doneWithServerError or fail. Both steps add to the shared
 * transferredBytes and progressOffset counters that feed progress reports.
 */
package am.imsdk.d.transfer;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadTask extends FileTransferTask {
    /**
     * Upper bound in bytes (1 MiB) on a downloaded file; getTotalLength also uses it as the total
     * while the real size is still unknown.
     */
    private static int maxFileLength = 1048576;
    
    public String fileId;
    /**
     * Set from the GET response's Content-Length in step 2; it stays 0 until then, and
     * getTotalLength reads 0 as size not yet known.
     */
    public int fileLength;
    /**
     * Downloaded file bytes, set when step 2 finishes; null or empty when that step failed.
     */
    public byte[] buffer;
    /**
     * Taken from the url field of the step 1 reply and fetched in step 2; empty until step 1
     * succeeds.
     */
    protected String realUrl;
    
    /**
     * Loaded by check and copied into UrlFetchTask; a value of 0 is rejected both by check and by
     * fetchUrl.
     */
    private long uid;

	public FileDownloadTask() {
		super();
		this.realUrl = "";
		this.fileId = "";
        // Two steps: the URL lookup, then the raw download (see onStep).
        this.stepCount = 2;
	}

	@Override
	public final void check() {
		// An invalid file ID or a zero UID ends the task before any network work; otherwise check
		// returns with no other effect.
		if (!IMParamJudge.isFileIDLegal(this.fileId)) {
		    this.doneWithIMSDKError();
		} else {
		    this.uid = IMPrivateMyself.getInstance().getUID();
		    if (this.uid == 0) {
		        this.doneWithIMSDKError();
		    } else {
		        return;
		    }
		}
	}
	
	@Override
	public final void onStep(final int step) {
		switch (step) {
        case 1:
            UrlFetchTask task = new UrlFetchTask();
            // The UID must be copied before execute, because fetchUrl reads it on the background
            // thread and returns an empty result when it is 0.
            task.uid = this.uid;
            task.execute(new String[] { this.fileId });
            return;
		case 2:
		    DTLog.d("mRealURL:" + this.realUrl);
		    if (this.realUrl == null) {
                this.doneWithIMSDKError();
            } else if (this.realUrl.length() == 0) {
                this.doneWithIMSDKError();
            } else {
                new RawDownloadTask().execute(new String[] { this.realUrl });
            }
			return;
		// Steps other than 1 and 2 are ignored.
		default:
		    return;
		}
	}

	/**
	 * Endpoint for the step 1 POST; subclasses may override it, as ImageDownloadTask does.
	 */
	protected String getDownloadUrl() {
        return "http://file.server.example" + ":8889/file/download";
    }
	
	@Override
    public final long getTotalLength() {
		// Before step 2 sets fileLength, progress is measured against maxFileLength, e.g. 2048
		// bytes sent gives 100*2048/1048576, about 0.2 percent. Afterwards the total is 475 plus
		// fileLength plus the running progressOffset, so it changes as the steps adjust
		// progressOffset.
		return this.fileLength == 0 ? maxFileLength : 475 + this.fileLength + this.progressOffset;
	}
	
	/**
	 * Fetch download url for this file
	 */
	final class UrlFetchTask extends AsyncTask {
        private long uid = 0;
        private FileDownloadTask outerTask = FileDownloadTask.this;
		
		/**
		 * Any IOException, including one from the first execute that is not an
		 * UnknownHostException, is logged and becomes an empty string, which onPostExecute reports
		 * as a server error.
		 */
		private String fetchInBackground(String... params) {
		    String result = "";
            
            try {
                result = this.fetchUrl(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
                DTLog.e("fetchURL error! url=" + params[0]);
            }
            return result;
        }

        /**
         * Returns the reply body as UTF-8 text, or an empty string on rejected input, network
         * failure or a length mismatch; the empty string is the only failure signal onPostExecute
         * checks.
         */
        private String fetchUrl(String fileID) throws IOException {
            String resultStr = "";
            if (this.uid == 0) {
                DTLog.e("mUID == 0");
                return resultStr;
            }
            if (fileID == null) {
                DTLog.e("fileID == null");
                return resultStr;
            }
            if (fileID.length() == 0) {
                DTLog.e("fileID.length() == 0");
                return resultStr;
            }
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
            HttpResponse response = null;
            HttpPost request = this.buildRequest(fileID, false);
            // An UnknownHostException on the first attempt triggers exactly one more attempt,
            // built with isFallback true; any failure on that retry returns an empty string
            // instead of throwing.
            boolean recall = false;
            try {
                response = httpClient.execute(request);
            } catch (UnknownHostException e) {
                recall = true;
            }
            if (recall) {
                request = this.buildRequest(fileID, true);
                try {
                    response = httpClient.execute(request);
                } catch (Exception e) {
                    DTLog.e("httpClient.execute error! fileID=" + fileID);
                    return resultStr;
                }
            }
            if (response == null) {
                DTLog.e("response == null");
                return resultStr;
            }
            // transferredBytes restarts at the byte size of the form body sent, replacing any
            // earlier count, and that size also shifts progressOffset.
            this.outerTask.transferredBytes = request.getEntity().getContentLength();
            this.outerTask.progressOffset += this.outerTask.transferredBytes - 121;
            this.outerTask.reportProgress(100.0 * this.outerTask.transferredBytes / this.outerTask.getTotalLength());

            InputStream inStream = response.getEntity().getContent();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int currentRecvLength = 0;
            int recvLength = 0;
            long responseContentLength = response.getEntity().getContentLength();
            DTLog.d("downstep2:" + responseContentLength);
            // Reads into a fixed 1024-byte buffer until end of stream or until the buffer is full;
            // a reply of 1024 bytes or more fills it and is rejected below, so only bodies of at
            // most 1023 bytes get through.
            while (currentRecvLength != -1 && recvLength < bufferSize) {
                currentRecvLength = inStream.read(buffer, recvLength, bufferSize - recvLength);
                if (currentRecvLength != -1) {
                    recvLength += currentRecvLength;
                }
            }
            if (recvLength == bufferSize) {
                DTLog.e("recvLength == 1024");
                return resultStr;
            }
            // The body must match its Content-Length exactly, e.g. a header of 80 with 80 bytes
            // read passes; an unknown length (-1) never matches, so a reply without a declared
            // length is rejected.
            if (responseContentLength != recvLength) {
                DTLog.e("responseContentLength != recvLength");
                return resultStr;
            }
            // After this, transferredBytes equals the request size plus the reply size.
            this.outerTask.transferredBytes += responseContentLength;
            this.outerTask.progressOffset += responseContentLength - 188;
            this.outerTask.reportProgress(100.0 * this.outerTask.transferredBytes / this.outerTask.getTotalLength());
            resultStr = new String(buffer, 0, recvLength, "UTF8");
            return resultStr;
        }

        private HttpPost buildRequest(String fileID, boolean isFallback) throws IOException {
            HttpPost request = null;
            // The verification code is the MD5 of the file ID followed by the decimal UID, e.g. of
            // the string abc42 for file ID abc and UID 42.
            String vercode = DTTool.getMD5String(fileID + this.uid);
            String urlStr = this.outerTask.getDownloadUrl();
            request = new HttpPost(urlStr);
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("fid", fileID));
            parameters.add(new BasicNameValuePair("fromuid", String.valueOf(this.uid)));
            parameters.add(new BasicNameValuePair("vercode", vercode));
            // Sent as a UTF-8 form body with the fields fid, fromuid and vercode.
            request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
            return request;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Runs on AsyncTask's background thread; the String[] cast holds because onStep passes
            // a String array to execute.
            return this.fetchInBackground((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // onPostExecute runs on the main thread, so all outcome handling for step 1 happens
            // there.
            String responseStr = (String) o;
            super.onPostExecute(responseStr);
            if (responseStr == null) {
                responseStr = "";
            }
            // Empty text means fetchUrl failed or received nothing and is reported as a server
            // error; text that does not parse as JSON is an SDK error instead.
            if (responseStr.length() == 0) {
                this.outerTask.doneWithServerError();
            } else {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.outerTask.doneWithIMSDKError();
                    return;
                }
                // A missing errcode leaves errCode at 0, which counts as success; only a positive
                // code fails with Illegal FileID, so zero or negative codes fall through to
                // reading url.
                long errCode = 0;
                try {
                    errCode = jsonObject.getLong("errcode");
                } catch (JSONException e) {
                }

                if (errCode > 0) {
                    this.outerTask.fail("Illegal FileID");
                    return;
                }

                try {
                    // A missing or empty url field ends the task with an SDK error; otherwise
                    // nextStep is called to advance the task.
                    this.outerTask.realUrl = jsonObject.getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.outerTask.doneWithIMSDKError();
                    return;
                }
                if (this.outerTask.realUrl.length() == 0) {
                    this.outerTask.doneWithIMSDKError();
                    return;
                }
                this.outerTask.nextStep();
            }
        }
	}
	
	
	/**
	 * Download mapped url for this file
	 */
	final class RawDownloadTask extends AsyncTask {
		private FileDownloadTask outerTask = FileDownloadTask.this;
		
		/**
		 * Returns the whole body, or null when the URL is empty, the request fails, the length is
		 * unknown or above maxFileLength, or the stream ends early; onPostExecute turns null into
		 * an SDK error.
		 */
		private byte[] downFile(String... params) {
            byte[] fileBytes = null;
            try {
                String realURL = params[0];
                if (realURL == null) {
                    DTLog.e("realURL == null");
                    return fileBytes;
                }
                if (realURL.length() == 0) {
                    DTLog.e("realURL.length() == 0");
                    return fileBytes;
                }
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
                HttpGet request = new HttpGet(realURL);
                HttpResponse response = httpClient.execute(request);
                // Progress for the request is counted by the URL's character length, added before
                // the body is read.
                this.outerTask.transferredBytes += realURL.length();
                this.outerTask.progressOffset += realURL.length() - 166;
                this.outerTask.reportProgress(100.0 * this.outerTask.transferredBytes / this.outerTask.getTotalLength());
                if (response == null) {
                    DTLog.e("response == null");
                    return fileBytes;
                }
                InputStream inputStream = response.getEntity().getContent();
                int offset = 0;
                int n = 0;
                long contentLength = response.getEntity().getContentLength();
                // A negative length means the server declared none; such replies are rejected
                // because the buffer below is sized from this header.
                if (contentLength < 0) {
                    DTLog.e("mRealFileLength < 0");
                    this.outerTask.doneWithIMSDKError();
                    return fileBytes;
                }
                // A length above 1048576 is refused before any allocation, so fileLength never
                // exceeds the cap and the int cast below cannot overflow.
                if (contentLength > maxFileLength) {
                    DTLog.e("mRealFileLength > MAX_FILE_LENGTH");
                    this.outerTask.doneWithIMSDKError();
                    return fileBytes;
                }
                this.outerTask.fileLength = (int) contentLength;
                DTLog.d("mRealFileLength:" + this.outerTask.fileLength);
                if (this.outerTask.fileLength > maxFileLength) {
                    DTLog.e("mRealFileLength > MAX_FILE_LENGTH");
                    this.outerTask.doneWithIMSDKError();
                    return fileBytes;
                }
                // A zero length yields an empty array, which onPostExecute treats as a failure.
                fileBytes = new byte[this.outerTask.fileLength];
                // Reads until the array is full or the stream ends, reporting progress after each
                // chunk; e.g. a Content-Length of 2000 with a stream ending after 1500 bytes
                // leaves offset at 1500, so the result becomes null.
                while (n != -1 && offset < this.outerTask.fileLength) {
                    n = inputStream.read(fileBytes, offset, this.outerTask.fileLength - offset);
                    if (n != -1) {
                        offset += n;
                        this.outerTask.transferredBytes += n;
                        this.outerTask.reportProgress(100.0 * this.outerTask.transferredBytes / this.outerTask.getTotalLength());
                    }
                }
                if (this.outerTask.fileLength != offset) {
                    DTLog.e("mRealFileLength != recvLength");
                    fileBytes = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                DTLog.e("downFile error! params[0]=" + params[0]);
                fileBytes = null;
            }
            return fileBytes;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return this.downFile((String[]) params);
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The result is stored in buffer even when null; null or empty then ends the task with
            // an SDK error, otherwise nextStep is called.
            this.outerTask.buffer = (byte[]) result;
            if (this.outerTask.buffer == null || this.outerTask.buffer.length == 0) {
                this.outerTask.doneWithIMSDKError();
                return;
            }
            this.outerTask.nextStep();
        }

	}

}
