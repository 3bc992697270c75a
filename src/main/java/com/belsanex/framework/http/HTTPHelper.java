/*
 * Sends HTTP requests through HttpURLConnection, follows 301 and 302 redirects itself up to a
 * limit, and reads the whole response body into a byte array. simpleInvoke works with any method
 * and returns the status code along with the body, while post always sends POST and throws on any
 * final status other than 200. javaCall, postJSON and jsonCall sit on top of post: jsonCall
 * converts an object with JSONHelper and hands it to postJSON, which sends UTF-8 JSON text and
 * parses the reply, and javaCall sends SerializeHelper bytes as an octet-stream. Each of these
 * three catches every exception, prints its stack trace and returns null. A timeout of zero or
 * less, or a negative maxRedirect, falls back to the class defaults.
 */
package com.belsanex.framework.http;

import com.belsanex.framework.SerializeHelper;
import com.belsanex.framework.json.JSONHelper;
import com.belsanex.util.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONObject;

public class HTTPHelper
{
    /**
     * Result of simpleInvoke: code is the status of the last response, and data stays null when
     * that status is 404.
     */
    public static class SimpleHTTPResult
    {
        public int code;
        public byte[] data;
    }

    /**
     * Redirect cap used when a negative maxRedirect is passed; a maxRedirect of 0 turns redirect
     * handling off, so a 301 or 302 goes on to the body read.
     */
    public static final int MAX_REDIRECT = 16;
    /**
     * Connect and read timeout in milliseconds (120 seconds), used when timeOut is zero or less.
     */
    public static final int DEFAULT_TIMEOUT = 120000;

    /**
     * Passing -1, null and -1 selects the default timeout, a direct connection and MAX_REDIRECT.
     */
    public static SimpleHTTPResult simpleInvoke(String method, String url, String contentType, byte outdata[]) throws IOException
    {
        return simpleInvoke(method, url, contentType, outdata, -1, null, -1);
    }

    /**
     * Each pass of the loop opens a fresh connection with the same method and body, so a
     * redirected request resends outdata. With maxRedirect 2, a third redirect raises
     * redirectCount to 3, which is greater than 2, and the call throws.
     */
    public static SimpleHTTPResult simpleInvoke(String method, String url, String contentType, byte outdata[], int timeOut, Proxy proxy, int maxRedirect) throws IOException
    {
        SimpleHTTPResult res = new SimpleHTTPResult();
        int redirectCount = 0;
        if (maxRedirect < 0)
            maxRedirect = MAX_REDIRECT;
        while(true)
        {
            HttpURLConnection http;
            if (proxy == null)
                http = (HttpURLConnection)(new URL(url)).openConnection();
            else
                http = (HttpURLConnection)(new URL(url)).openConnection(proxy);
            if (timeOut <= 0)
                timeOut = DEFAULT_TIMEOUT;
            http.setRequestMethod(method);
            // redirects are followed here, up to maxRedirect
            http.setInstanceFollowRedirects(false);
            if (contentType != null)
                http.setRequestProperty("Content-Type", contentType);
            // setDoOutput is true only when there is a body, so a request without a body never
            // opens an output stream.
            if (outdata != null)
                http.setRequestProperty("Content-Length", Integer.toString(outdata.length));
            http.setDoOutput(outdata != null);
            http.setDoInput(true);
            http.setConnectTimeout(timeOut);
            http.setReadTimeout(timeOut);
            http.connect();
            // The body must be fully written before getResponseCode, because reading the response
            // ends the request and the output stream can no longer be opened.
            if (outdata != null)
            {
                OutputStream outs = http.getOutputStream();
                outs.write(outdata);
                outs.close();
            }
	        res.code = http.getResponseCode();
			// A 404 returns at once without reading any body.
			if (res.code == HttpURLConnection.HTTP_NOT_FOUND)
			{
			    return res;
			}
			// Only 301 and 302 are followed. Any other status goes to getInputStream, which throws
			// IOException for codes of 400 and above.
			if (maxRedirect > 0 && (res.code == HttpURLConnection.HTTP_MOVED_PERM || res.code == HttpURLConnection.HTTP_MOVED_TEMP))
            {
		        redirectCount++;
                if (redirectCount > maxRedirect)
                    throw new IOException("MAX REDIRECT EXCEED " + maxRedirect);
                // A relative Location is resolved against the URL just requested.
                url = new URL(new URL(url), http.getHeaderField("Location").trim()).toString();
                http.disconnect();
            }
			else
            {
            	InputStream stream = http.getInputStream();
                try
                {
                    // getContentLength gives -1 when the length is unknown. A known length is read
                    // exactly: read may return fewer bytes than asked, so the loop keeps reading,
                    // for example 4096, 4096 and 1808 bytes for 10000, and an early end of stream
                    // throws.
                    int len = http.getContentLength();
                    byte data[];
                    if (len >= 0)
                    {
                        data = new byte[len];
                        int pos = 0;
                        while (pos < len)
                        {
                            int ln = stream.read(data, pos, len - pos);
                            if (ln < 0)
                                throw new IOException();
                            pos += ln;
                        }
                    }
                    else
                    {
                        // With an unknown length, 4096-byte chunks are collected until read
                        // returns -1.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        while (true) 
                        {
                            int ln = stream.read(buffer, 0, buffer.length);
                            if (ln < 0)
                                break;
                            baos.write(buffer, 0, ln);
                        }
                        baos.close();
                        data = baos.toByteArray();
                    }
                    res.data = data;
                    return res;
                } finally {
                    // The stream is closed whether the read succeeds or throws.
                    stream.close();
                }
            }
        }
    }

    public static byte[] post(URL url, String contentType, byte outdata[]) throws IOException
    {
        return post(url, contentType, outdata, -1, null, -1);
    }

    /**
     * Runs the same loop as simpleInvoke but always sends POST with a body; outdata is
     * dereferenced for Content-Length, so it must not be null.
     */
    public static byte[] post(URL url, String contentType, byte outdata[], int timeOut, Proxy proxy, int maxRedirect) throws IOException
    {
        int redirectCount = 0;
        if (maxRedirect < 0)
            maxRedirect = MAX_REDIRECT;
        while(true)
        {
            HttpURLConnection http;
            if (proxy == null)
                http = (HttpURLConnection)url.openConnection();
            else
                http = (HttpURLConnection)url.openConnection(proxy);
            if (timeOut <= 0)
                timeOut = DEFAULT_TIMEOUT;
            http.setRequestMethod("POST");
            http.setInstanceFollowRedirects(false);
            http.setRequestProperty("Content-Type", contentType);
            http.setRequestProperty("Content-Length", "" + outdata.length);
            http.setDoOutput(true);
            http.setDoInput(true);
            http.setConnectTimeout(timeOut);
            http.setReadTimeout(timeOut);
            http.connect();
            OutputStream outs = http.getOutputStream();
            outs.write(outdata);
            outs.close();
	        int code = http.getResponseCode();
			if (maxRedirect > 0 && (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP))
			{
		        redirectCount++;
                if (redirectCount > maxRedirect)
                    throw new IOException("MAX REDIRECT EXCEED " + maxRedirect);
                // The Location header is resolved against the current URL, so a value of /b keeps
                // the scheme and host and replaces the path.
                url = new URL(url, http.getHeaderField("Location").trim());
                http.disconnect();
            }
			else if (code != HttpURLConnection.HTTP_OK)
			{
			    // The connection is released before the status is reported as an IOException
			    // naming the URL and the code.
			    http.disconnect();
			    throw new IOException("BAD RPC '" + url + "': " + code);
			}
			else
            {
            	InputStream stream = http.getInputStream();
                try
                {
                    int len = http.getContentLength();
                    byte data[];
                    if (len >= 0)
                    {
                        data = new byte[len];
                        int pos = 0;
                        while (pos < len)
                        {
                            int ln = stream.read(data, pos, len - pos);
                            if (ln < 0)
                                throw new IOException();
                            pos += ln;
                        }
                    }
                    else
                    {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        while (true) 
                        {
                            int ln = stream.read(buffer, 0, buffer.length);
                            if (ln < 0)
                                break;
                            baos.write(buffer, 0, ln);
                        }
                        baos.close();
                        data = baos.toByteArray();
                    }
                    return data;
                } finally {
                    stream.close();
                }
            }
        }
    }

    /**
     * The reply is deserialized and cast to T2 without a check, so a type mismatch only shows up
     * where the caller uses the result. Any failure returns null.
     */
    public static <T1, T2> T2 javaCall(URL url, T1 obj)
    {
        return javaCall(url, obj, -1, null, -1);
    }

    public static <T1, T2> T2 javaCall(URL url, T1 obj, int timeOut, Proxy proxy, int maxRedirect)
    {
        try
        {
            byte[] data = post(url, "application/octet-stream", SerializeHelper.toByteArray(obj), timeOut, proxy, maxRedirect);
            if (data == null)
                return null;
            return (T2)SerializeHelper.fromByteArray(data);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
            return null;
        }
    }

    public static JSONObject postJSON(URL url, JSONObject json)
    {
        return postJSON(url, json, -1, null, -1);
    }

    public static JSONObject postJSON(URL url, JSONObject json, int timeOut, Proxy proxy, int maxRedirect)
    {
        try
        {
            // The request is encoded as UTF-8 and the reply decoded as UTF-8. The reply must be
            // the text of a JSON object, or the parse throws and the method returns null.
            byte[] data = post(url, "application/json; charset=UTF-8", json.toString().getBytes(StringHelper.charsetUTF8), timeOut, proxy, maxRedirect);
            if (data == null)
                return null;
            return new JSONObject(new String(data, StringHelper.charsetUTF8));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public static <T1, T2> T2 jsonCall(URL url, T1 object, Class<?> retClass)
    {
        return jsonCall(url, object, retClass, -1, null, -1);
    }

    public static <T1, T2> T2 jsonCall(URL url, T1 object, Class<?> retClass, int timeOut, Proxy proxy, int maxRedirect)
    {
        try
        {
            // postJSON already returns null on transport, status or parse failure, so that null is
            // passed straight through; retClass chooses the type readObject builds.
            JSONObject obj = postJSON(url, JSONHelper.<T1>writeObject(object), timeOut, proxy, maxRedirect);
            if (obj == null)
                return null;
            return JSONHelper.readObject((Class<? extends T2>)retClass, obj);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Posts an empty JSON object to a fixed endpoint and prints the reply, decoded with the
     * platform's default charset.
     */
    public static void main(String[] args) throws Exception
    {
        byte[] data = post(new URL("http://203.0.113.44:8080/pasvc/client/bind/"), "application/json; UTF-8", "{}".getBytes());
        System.out.println(new String(data));
    }
}
