/*
 * Runs each request on its own background thread and reports the outcome to a NetResultHandler.
 * The caller gets a singleton through getInstance, whose group holds every worker thread, and then
 * starts a request. Each NetworkThread builds a fresh HttpClient and sends the request through it.
 * It then stores the returned cookies and reads the body. For the two IAP commands it checks the
 * "sp" header against ParseUtil.md5 of the body plus a key, and it parses the JSON with
 * JSONResponseParser. The cookie list and the verify key are static and shared by all threads. Any
 * failure calls closeNetwork, which stops the whole group, so getInstance must be called again
 * before the next request.
 */
package com.evtetec.data;

import android.content.Context;
import android.util.Log;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkController {

    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    /**
     * Lazily created singleton; its group holds every worker thread, so closeNetwork can interrupt
     * all in-flight requests at once.
     */
    private static NetworkController networkController;
    private static ThreadGroup networkThreads;
    //response variable
    public static final int NET_RES_SUCCESS = 1;
    public static final int NET_RES_FAILURE = 0;
    public static final int NET_CONN_FAILURE = 2;
    public static final int NET_TIME_OUT = 3;
    /**
     * Error codes for NetworkResponse.errorCode; for example, IAPPromoParse sets NET_ERROR_NULL
     * when the promotion object is absent.
     */
    public static final int NET_ERROR_NULL = 4;
    public static final int NET_ERROR_INCORRECT_FORMAT = 5;
    public static final int ONLINE_WIFI = 0;
    public static final int ONLINE_CARRIER = 1;
    public static final int OFFLINE = 2;


    // httpMethod
    public static final int HTTP_POST = 0;
    /**
     * Only HTTP_POST_FILE, HTTP_POST_JSON and HTTP_POST have their own branch in run; any other
     * value, including HTTP_PUT and HTTP_POST_BINARY, is sent as a GET.
     */
    public static final int HTTP_GET = 1;
    public static final int HTTP_PUT = 2;
    public static final int HTTP_POST_FILE = 3;
    public static final int HTTP_POST_BINARY = 4;
    public static final int HTTP_POST_JSON = 5;

    /**
     * Both commands make run verify the sp header before parsing, and the value is passed to
     * JSONResponseParser to pick how the reply is parsed.
     */
    public static final int CMD_IAP_AD_INFO = 0;
    public static final int CMD_IAP_PROMO = 1;

    /**
     * Milliseconds: 30 s to open a connection and 40 s of waiting for data on the socket.
     */
    public static final int TIMEOUT_CONNECTION = 30000;
    public static final int TIMEOUT_SOCKET = 40000;

    //log tag and thread group
    private static final String TAG = "WMM-Data";
    private static final String NET_THREAD_GROUP_NAME = "wmw.netgroup";
    private static final String NET_THREAD_NAME = "wmw.netthread";
    /**
     * Shared by all threads: copied into each new client before sending and extended afterwards
     * with cookies the client holds, so later requests carry session cookies set by earlier
     * replies.
     */
    public static ArrayList<Cookie> appCookies = new ArrayList<Cookie>();
    /**
     * Appended to the response body before hashing; each request method overwrites it and a worker
     * reads it only after its response arrives, so the last value set is the one used.
     */
    public static String mIapAdServerVerifyKey = "";


    private NetworkController(){
        // Creates a new instance.
        networkThreads = new ThreadGroup(NET_THREAD_GROUP_NAME);
    } // end of the NetworkController() function


    /**
     * Must run before the request methods, because NetworkThread constructors place the thread in
     * networkThreads; it also rebuilds the group after closeNetwork has cleared it.
     */
    public static NetworkController getInstance(){
        if (networkController == null) {
            networkController = new NetworkController();
        }
        if (networkThreads == null) {
            networkThreads = new ThreadGroup(NET_THREAD_GROUP_NAME);
        }
        return networkController;
    }

    /**
     * Interrupts every thread in the group, including other requests still running, and clears the
     * group; a second call before getInstance throws NullPointerException, which the catch only
     * prints.
     */
    public void closeNetwork(){
        // Interrupt all threads in the thread group.
        try {
            networkThreads.interrupt();
            networkThreads = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Starts the request to get IAP Ad info
    public void requestIapAdInfoGetTransaction(String request, String strMD5Key,
                                               NetResultHandler resultHandler) {

        // Stores the key and starts a GET thread, then returns at once; the result reaches
        // resultHandler later on the worker thread, not the caller's thread.
        Log.i(TAG, "###requestIapAdInfoGetTransaction: " + request);
        mIapAdServerVerifyKey = strMD5Key;
        NetworkThread netThrd =
                new NetworkThread(request, CMD_IAP_AD_INFO, HTTP_GET, resultHandler);
        netThrd.start();
    }

    // Starts the request to get
    // Promotion Ad info
    public void requestIapPromoGetTransaction(String request, String strMD5Key,
                                              NetResultHandler resultHandler) {

        // Same flow as the ad-info request, but with CMD_IAP_PROMO, so the reply goes through the
        // promo parsing path.
        Log.i(TAG, "###requestIapPromoGetTransaction: " + request);
        mIapAdServerVerifyKey = strMD5Key;
        NetworkThread netThrd =
                new NetworkThread(request, CMD_IAP_PROMO, HTTP_GET, resultHandler);
        netThrd.start();
    }


    /**
     * Performs one request per instance; the constructor used decides which of reqUrlOrXml, xml or
     * parameters the chosen httpMethod branch reads.
     */
    private class NetworkThread extends Thread {
        /**
         * Receives the connect and socket timeouts in run and is then set as the client's
         * parameters.
         */
        HttpParams httpParameters = new BasicHttpParams();
        /**
         * Replaced in run by a client built on its own connection manager; this initial instance
         * is not used for the request.
         */
        DefaultHttpClient httpclient = new DefaultHttpClient();
        public Context context;
        JSONObject json = null;
        String reqUrlOrXml;
        String xml;
        String reqPostUrl;
        HashMap<String, String> parameters;
        int reqCmd;
        NetResultHandler handler;
        int httpMethod;
        HttpResponse response = null;
        long timeSpan = 0;


        /**
         * GET form: the URL goes in reqUrlOrXml, which the default branch of run uses.
         */
        public NetworkThread(String reqUrlXml, int cmd, int httpMethodParam,
                             long timeSpanParam, NetResultHandler resHandler) {
            super(networkThreads, NET_THREAD_NAME);
            reqUrlOrXml = reqUrlXml;
            reqCmd = cmd;
            handler = resHandler;
            httpMethod = httpMethodParam;
            timeSpan = timeSpanParam;
        }

        public NetworkThread(String reqUrlXml, int cmd, int httpMethodParam,
                             NetResultHandler resHandler) {
            super(networkThreads, NET_THREAD_NAME);
            reqUrlOrXml = reqUrlXml;
            reqCmd = cmd;
            handler = resHandler;
            httpMethod = httpMethodParam;
        }

        /**
         * Body form for HTTP_POST_FILE: postUrl is the target and xmlData is sent as the raw body.
         */
        public NetworkThread(String postUrl, String xmlData,
                             int cmd, int httpMethodParam, NetResultHandler resHandler) {
            super(networkThreads, NET_THREAD_NAME);
            reqPostUrl = postUrl;
            xml = xmlData;
            reqCmd = cmd;
            handler = resHandler;
            httpMethod = httpMethodParam;
        }

        /**
         * Form form for HTTP_POST: every map entry is later sent both as a form field and as a
         * header.
         */
        public NetworkThread(String postUrl, HashMap<String, String> paramMap,
                             int cmd, int httpMethodParam, NetResultHandler resHandler) {
            super(networkThreads, NET_THREAD_NAME);
            reqPostUrl = postUrl;
            parameters = paramMap;
            reqCmd = cmd;
            handler = resHandler;
            httpMethod = httpMethodParam;
        }


        @Override
        public void run() {
            try {
                // Maps http and https to their default ports 80 and 443 with the standard plain
                // and SSL socket factories.
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new
                        Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new
                        Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                HttpParams httpparams = new BasicHttpParams();
                // Pool limits of 30; a SingleClientConnManager still holds only one connection,
                // and each thread builds its own, so connections are never shared between
                // requests.
                httpparams.setParameter("http.conn-manager.max-total", Integer.valueOf(30));
                httpparams.setParameter("http.conn-manager.max-per-route",
                        new ConnPerRouteBean(30));
                httpparams.setParameter("http.protocol.expect-continue", Boolean.valueOf(false));
                HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
                ClientConnectionManager cm =
                        new SingleClientConnManager(httpparams, schemeRegistry);

                httpclient = new DefaultHttpClient(cm, httpparams);

                HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
                HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
                // Apply the connection and socket timeouts.
                httpclient.setParams(httpParameters);
                httpclient.getParams().setParameter("http.protocol.cookie-policy",
                        "best-match");

                // Replays cookies collected by earlier requests into this client's store so the
                // server sees the same session.
                if (!appCookies.isEmpty()) {
                    for (int i = 0; i < appCookies.size(); i++) {
                        httpclient.getCookieStore().addCookie(appCookies.get(i));
                    }
                }

                // The XML string is sent as bytes in the platform default charset; IO errors are
                // only printed and leave response null, so the later getEntity call throws and the
                // outer Exception catch reports NET_RES_FAILURE.
                if (httpMethod == HTTP_POST_FILE) {

                    Log.i("", "REQUEST: " + reqPostUrl);

                    HttpPost httpPost = new HttpPost(reqPostUrl);
                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("Content-Type", "application/xml");

                    Log.i("", "XML: " + xml);

                    try {
                        ByteArrayEntity reqEntity = new ByteArrayEntity(xml.getBytes());

                        httpPost.setEntity(reqEntity);
                        response = httpclient.execute(httpPost);

                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (httpMethod == HTTP_POST_JSON) {

                    Log.i("", "REQUEST: " + reqPostUrl);

                    HttpPost httpPost = new HttpPost(reqPostUrl);
                    httpPost.setHeader("Accept", "application/json");
                    httpPost.setHeader("Content-Type", "application/json");

                    Log.e("", "JSON: " + json);

                    try {
                        StringEntity se = new StringEntity(json.toString());
                        httpPost.setEntity(se);
                        response = httpclient.execute(httpPost);

                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (httpMethod == HTTP_POST) {
                    HttpPost httpPost = new HttpPost(reqPostUrl);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    try {
                        Iterator<Map.Entry<String, String>> requestParamsIonIonIon =
                                parameters.entrySet().iterator();
                        while (requestParamsIonIonIon.hasNext()) {
                            Map.Entry<String, String> pair = requestParamsIonIonIon.next();
                            params.add(new BasicNameValuePair(pair.getKey(), pair.getValue()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Iterator<Map.Entry<String, String>> requestParamsIonIon =
                            parameters.entrySet().iterator();
                    while (requestParamsIonIon.hasNext()) {
                        Map.Entry<String, String> pair = requestParamsIonIon.next();
                        httpPost.addHeader(pair.getKey(), pair.getValue()); //Give request headers
                    }

                    try {
                        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    response = httpclient.execute(httpPost);
                } else { // default: HTTP_GET
                    Log.i(TAG, "REQUEST: " + reqUrlOrXml);

                    HttpGet httpget = new HttpGet(reqUrlOrXml);
                    httpget.setHeader("Accept", "application/json");
                    response = httpclient.execute(httpget);

                }

                HttpEntity entity = response.getEntity();

                // Reads back everything in the client's store, including replayed cookies; only
                // those not already in appCookies, as judged by contains, are added.
                List<Cookie> cookies = httpclient.getCookieStore().getCookies();
                if (cookies.isEmpty()) {
                    Log.d(TAG, "None");
                } else {
                    for (int i = 0; i < cookies.size(); i++) {
                        // Keep the cookie for later requests
                        Log.d(TAG, "- " + cookies.get(i).toString());
                        if (!appCookies.contains(cookies.get(i))) appCookies.add(cookies.get(i));
                    }
                }

                int length;
                InputStream is = entity.getContent();

                BufferedReader reader =
                        new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = "";
                // readLine drops line breaks, so the body is joined without them; for example,
                // lines "{" and "}" become "{}", and that joined text is what gets hashed and
                // parsed.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                length = sb.length();
                Log.d(TAG, "recv length: " + length);
                Log.d(TAG, "response: " + sb.toString());

                try {
                    // Check the SP header against the md5 of body plus key and
                    // discard all the received data if it's not matching.
                    if (reqCmd == CMD_IAP_AD_INFO || reqCmd == CMD_IAP_PROMO) {

                        String serviceProvider = "";
                        // If several sp headers arrive, the last one wins.
                        for (Header h : response.getHeaders("sp")) {
                            Log.i(TAG, "HTTP HEADER SP: " + h.getValue() + "!!!!!");
                            serviceProvider = h.getValue();
                        }
                        // For example, a body {"a":1} with key K is hashed as {"a":1}K; the hex
                        // result is compared ignoring case, so an upper-case header value still
                        // matches.
                        String strInput = (sb.toString()) + mIapAdServerVerifyKey;
                        Log.i(TAG, "string to encode in md5: " + sb.toString() + "  !!!");
                        String strMDCode = ParseUtil.md5(strInput);
                        Log.i(TAG, "md5 encoded hexcode: " + strMDCode + "  !!!");

                        if (!serviceProvider.equalsIgnoreCase(strMDCode)) {
                            // On a mismatch the caller gets a failure response and the method
                            // returns before parsing, so no data from this reply reaches
                            // JSONResponseParser.
                            NetworkResponse netResp = new NetworkResponse(null, false);
                            netResp.responseStatus = NET_RES_FAILURE;
                            Log.e(TAG, "Error! SP doens't match");
                            if (handler != null) {
                                handler.netResultReceived(netResp);
                            }
                            return;
                        }
                    }

                    response = null;

                    String message = sb.toString();
                    JSONObject jResponse = null;
                    // An empty body skips parsing, and jp.parse receives null.
                    if (!message.equals("")) {
                        try {

                            jResponse = new JSONObject(new JSONTokener(message));

                        } catch (JSONException e) {
                            // Malformed JSON ends the request here with a NET_RES_FAILURE
                            // response; the empty object built first is never used.
                            jResponse = new JSONObject();

                            NetworkResponse netResp = new NetworkResponse(null, false);
                            netResp.responseStatus = NET_RES_FAILURE;
                            if (handler != null) {
                                handler.netResultReceived(netResp);
                            }

                            Log.e("CxClient", "The .json file might be incorrect: "
                                    + Log.getStackTraceString(e));
                            return;
                        }
                    }
                    // Whatever jp.getResponse builds from reqCmd and the parsed object is what the
                    // handler receives on success.
                    JSONResponseParser jp = new JSONResponseParser(reqCmd);

                    jp.parse(jResponse);

                    // get the parsing result
                    NetworkResponse netResp = jp.getResponse();
                    if (handler != null) {
                        handler.netResultReceived(netResp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached by any exception from verifying, parsing or the handler call; this
                    // response gets no explicit status here.
                    NetworkResponse netResp = new NetworkResponse(null, false);
                    if (handler != null) {
                        handler.netResultReceived(netResp);
                    }
                }

                // Only reached when no earlier return fired.
                is.close();

            } catch (ConnectTimeoutException cte) {
                // Connect timeouts, unknown hosts and socket errors are IOException subtypes, so
                // they must be caught before Exception; each reports NET_CONN_FAILURE with the
                // exception message in response1 and then calls closeNetwork, which also
                // interrupts other running requests.
                cte.printStackTrace();
                if (handler != null) {
                    NetworkResponse resp = new NetworkResponse();
                    resp.cmd = reqCmd;
                    resp.responseStatus = NET_CONN_FAILURE;
                    resp.response1 = cte.getMessage();
                    handler.netResultReceived(resp);
                }
                closeNetwork();

            } catch (UnknownHostException uhe) {
                uhe.printStackTrace();
                if (handler != null) {
                    NetworkResponse resp = new NetworkResponse();
                    resp.cmd = reqCmd;
                    resp.responseStatus = NET_CONN_FAILURE;
                    resp.response1 = uhe.getMessage();
                    handler.netResultReceived(resp);
                }
                closeNetwork();

            } catch (SocketException se) {
                se.printStackTrace();
                if (handler != null) {
                    NetworkResponse resp = new NetworkResponse();
                    resp.cmd = reqCmd;
                    resp.responseStatus = NET_CONN_FAILURE;
                    resp.response1 = se.getMessage();
                    handler.netResultReceived(resp);
                }
                closeNetwork();

            } catch (Exception e) {
                // Catches every other failure, including a null response left by a swallowed send
                // error, and reports NET_RES_FAILURE.
                e.printStackTrace();
                if (handler != null) {
                    NetworkResponse resp = new NetworkResponse();
                    resp.cmd = reqCmd;
                    resp.responseStatus = NET_RES_FAILURE;
                    resp.response1 = e.getMessage();
                    handler.netResultReceived(resp);
                }
                closeNetwork();

            } catch (OutOfMemoryError oome) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the
                // handler still gets NET_RES_FAILURE, and gc then asks the runtime to reclaim
                // memory.
                oome.printStackTrace();

                if (handler != null) {
                    NetworkResponse resp = new NetworkResponse();
                    resp.cmd = reqCmd;
                    resp.responseStatus = NET_RES_FAILURE;
                    resp.response1 = oome.getMessage();
                    handler.netResultReceived(resp);
                }
                closeNetwork();

                Runtime.getRuntime().gc();

            }
        }
    }
}
