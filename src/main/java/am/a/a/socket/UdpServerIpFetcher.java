/*
 * Fetches IM server addresses over UDP, sending the owner's route address, network info, operator
 * code and SDK version. run fills the request field by field and sends it once. It then appends
 * the incoming datagrams into one 1024-byte buffer until the bytes so far parse as a JSON object
 * or a limit stops it. Only the final list update is posted to the main handler, so
 * AddressCache.imAddressList is changed on the main thread and then saved.
 */
package am.a.a.socket;

import app.context.AppContext;
import am.sdk.im.cache.AddressCache;
import am.store.json.NetInfoProvider;
import am.imsdk.t.DTLog;

import imsdk.data.IMSDK;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one 128-byte UDP request to host:port, waits for a JSON reply (at most 5 seconds for each
 * datagram) and replaces the cached address list with its "ips" array on the main thread.
 */
final class UdpServerIpFetcher implements Runnable {
    private SocketClient owner;
    private final String host;
    private final int port;

    UdpServerIpFetcher(SocketClient client, String host, int port) {
        this.owner = client;
        this.host = host;
        this.port = port;
    }

    public final void run() {
        DTLog.d("udp==udpThread begin");
        DatagramSocket udpSocket = null;
        try {
            udpSocket = new DatagramSocket();
            // Each receive below waits up to 5000 ms. A timeout throws and ends the whole fetch
            // with no retry.
            udpSocket.setSoTimeout(5000);
        } catch (SocketException e) {
            e.printStackTrace();
            DTLog.e("udpSocket connect error!");
            DTLog.d("udp==" + e.toString());
            return;
        }
        // 128-byte request: header, "UA", network info, operator code, route address, SDK version
        byte[] buff = new byte[128];
        buff[0] = (byte) 0;
        buff[1] = (byte) -128;
        String string = "UA";
        byte[] bs = null;
        try {
            bs = string.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            DTLog.e("UnsupportedEncodingException ! string=" + string);
            DTLog.d("udp==" + e.toString());
            return;
        }
        // Only the first two encoded bytes are copied, which fills offsets 2 and 3.
        buff[2] = bs[0];
        buff[3] = bs[1];
        DTLog.d("send params==" + string);
        string = NetInfoProvider.getNetworkInfo(AppContext.getContext());
        DTLog.d("send params==" + string);
        try {
            bs = string.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            DTLog.e("UnsupportedEncodingException ! string=" + string);
            DTLog.d("udp==" + e.toString());
            return;
        }
        int i = 0;
        // Copies at most 30 bytes into offsets 4 to 33. Shorter info leaves the remaining bytes
        // zero, and longer info is cut off.
        while (i < 30 && i < bs.length) {
            buff[i + 4] = bs[i];
            i++;
        }
        string = NetInfoProvider.getOperatorCode(AppContext.getContext());
        // A null or empty code leaves offsets 34 to 37 zero. A code shorter than 4 characters
        // aborts the fetch before anything is sent.
        if (!(string == null || string.length() == 0)) {
            if (string.length() < 4) {
                DTLog.e("operatorCode is error! operatorCode=" + string);
                udpSocket.close();
                return;
            }
            if (string.length() > 5) {
                string = string.substring(0, 5);
            }
            DTLog.d("send params==" + string);
            int opt = 0;
            try {
                // Splits the code after three digits, so "1234" becomes 123*100+4 = 12304. A parse
                // failure leaves opt at 0.
                opt = (Integer.parseInt(string.substring(0, 3)) * 100) + Integer.parseInt(string.substring(3));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stores opt big-endian in offsets 34 to 37. Offsets 38 to 41 stay zero.
            buff[34] = (byte) (opt >> 24);
            buff[35] = (byte) (opt >> 16);
            buff[36] = (byte) (opt >> 8);
            buff[37] = (byte) opt;
        }
        string = this.owner.getRouteAddress();
        DTLog.d("send params==" + string);
        try {
            bs = string.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            DTLog.e("UnsupportedEncodingException ! string=" + string);
            DTLog.d("udp==" + e.toString());
            return;
        }
        i = 0;
        // Route address goes into offsets 42 to 91 (at most 50 bytes), and the version below into
        // 92 to 101 (at most 10 bytes).
        while (i < 50 && i < bs.length) {
            buff[i + 42] = bs[i];
            i++;
        }
        string = IMSDK.getVersionNumber();
        DTLog.d("send params==" + string);
        try {
            bs = string.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            DTLog.e("UnsupportedEncodingException ! string=" + string);
            DTLog.d("udp==" + e.toString());
            return;
        }
        i = 0;
        while (i < 10 && i < bs.length) {
            buff[i + 92] = bs[i];
            i++;
        }
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(this.host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            DTLog.e("is unknow host , host=" + this.host);
            DTLog.d("udp==" + e.toString());
            udpSocket.close();
            return;
        }
        DTLog.d("send nds==" + this.host + ":" + this.port);
        DatagramPacket udpPacket = new DatagramPacket(buff, buff.length, inetAddress, this.port);
        try {
            // A failed send only logs when the network is reported available. Either way, the
            // fetch ends with no reply read.
            udpSocket.send(udpPacket);
        } catch (IOException e) {
            udpSocket.close();
            if (AppContext.isNetworkAvailable()) {
                e.printStackTrace();
                DTLog.e("network is ok , but can't udpSocket.send , inetAddress=" + inetAddress + " port=" + this.port);
                DTLog.d("udp==" + e.toString());
                return;
            }
            return;
        }
        DTLog.d("udpSocket sent");
        // The 128-byte request buffer is replaced by a 1024-byte receive buffer. recvData keeps
        // all datagrams received so far, joined end to end.
        buff = new byte[1024];
        byte[] recvData = new byte[1024];
        JSONObject jsonResult = null;
        int bufLen = 0;
        int emptyRecvTimes = 0;
        int emptyStringTimes = 0;
        int jsonErrorTimes = 0;
        // Stops on the first parseable JSON, or after more than 3 consecutive zero-length
        // datagrams, empty strings or failed parses (a fourth in a row), or on overflow.
        while (true) {
            udpPacket = new DatagramPacket(buff, buff.length);
            try {
                udpSocket.receive(udpPacket);
            } catch (IOException e) {
                e.printStackTrace();
                DTLog.e("udpSocket.receive error!");
                DTLog.d("udp==" + e.toString());
                udpSocket.close();
                return;
            }
            DTLog.d("udp==udpSocket recv Length:" + udpPacket.getLength());
            if (udpPacket.getLength() != 0) {
                emptyRecvTimes = 0;
                // Stops when the datagram does not fit in the space left. For example, with bufLen
                // 1000 a 30-byte datagram exceeds the 24 free bytes, so jsonResult stays null and
                // the fetch fails.
                if (udpPacket.getLength() > recvData.length - bufLen) {
                    DTLog.e("udp==udpSocket recv data exceeds buffer, bufLen=" + bufLen + " recvLen=" + udpPacket.getLength());
                    break;
                }
                for (int j = 0; j < udpPacket.getLength(); j++) {
                    recvData[bufLen + j] = buff[j];
                }
                bufLen += udpPacket.getLength();
                // The whole accumulated prefix is decoded again each time, so a reply split over
                // several datagrams parses once its last piece arrives.
                string = new String(recvData, 0, bufLen);
                DTLog.d("udp==udpSocket recv String:" + string);
                if (string.length() == 0) {
                    emptyStringTimes++;
                    if (emptyStringTimes > 3) {
                        break;
                    }
                } else {
                    emptyStringTimes = 0;
                    try {
                        jsonResult = new JSONObject(string);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // jsonErrorTimes is never reset, so the parse limit counts every failed
                    // attempt in this fetch.
                    if (jsonResult == null) {
                        jsonErrorTimes++;
                        if (jsonErrorTimes > 3) {
                            break;
                        }
                    } else {
                        DTLog.d("udp==UDP Result:" + string);
                        udpSocket.close();
                        break;
                    }
                }
            } else {
                emptyRecvTimes++;
                if (emptyRecvTimes > 3) {
                    break;
                }
            }
        }
        if (jsonResult == null) {
            udpSocket.close();
            DTLog.d("udp==UDP Failed");
            return;
        }
        DTLog.d("udp==UDP Succeeded");
        JSONArray ips = null;
        try {
            // getJSONArray throws when "ips" is missing or is not an array, so such replies end
            // here and the cache is left untouched.
            ips = jsonResult.getJSONArray("ips");
        } catch (JSONException e) {
            e.printStackTrace();
            DTLog.e("get ips error! jsonResult=" + jsonResult);
            DTLog.d("udp==" + e.toString());
            return;
        }
        if (ips == null) {
            DTLog.e("array is null");
        } else if (!(ips instanceof JSONArray)) {
            DTLog.e("array is not JSONArray");
        } else {
            final JSONArray finalArray = ips;
            AppContext.getMainHandler().post(new Runnable() {
                public void run() {
                    // Clearing happens before any add, so the list is replaced rather than merged.
                    // If a getString fails partway, the list keeps only the entries added before
                    // it, and saveFile is skipped.
                    AddressCache.getInstance().imAddressList.clear();
                    int i = 0;
                    while (i < finalArray.length()) {
                        try {
                            AddressCache.getInstance().imAddressList.add(finalArray.getString(i));
                            DTLog.d("udp==mIMAddressListFromSIS:" + finalArray.getString(i));
                            i++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DTLog.e("finalArray getString(i) error ! finalArray=" + finalArray + " i=" + i);
                            DTLog.d("udp==" + e.toString());
                            return;
                        }
                    }
                    // Runs only once every entry has been added.
                    AddressCache.getInstance().saveFile();
                }
            });
        }
    }
}
