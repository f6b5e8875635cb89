/*
 * Wraps HTTPS GET and POST calls to one server API, keeping the base URL and API key in static
 * fields that init sets and every caller shares. The request helpers build a query or form body
 * and read the plain-text reply by its prefix, for example "OK" or "NEW". getURL and postURL both
 * run their input through addStdUrlComponents, send the request, gather the non-empty reply lines
 * and put a readable message in msLastError when something fails. init must run before any
 * request, because the helpers build URLs from sBaseURL and addStdUrlComponents encodes sAPIKey.
 */
package org.dorlaria.up2u;

import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

/**
 * Simple Class to fetch contents of a URL with GET or POST
 * initialise this at the start of the application with the base URL and API key
 * and then use the simple functions in the class
 */

public class serverAPIHandler {
    private static final String TAG = "CGA_APIHandler";
    /**
     * Every request method overwrites this with a user-facing message on a connection, status or
     * encoding failure, and nothing here clears it on success, so it can still hold an earlier
     * error.
     */
    public static String msLastError ="";

    /**
     * Static, so the constructor and init change these for every caller, not just one instance.
     */
    private static String sBaseURL;
    private static String sAPIKey;

    /**
     * Only forwards to init, so creating a second instance replaces the base URL and key for all
     * callers.
     */
    public serverAPIHandler(String pbaseURL, String pAPIKey){
        init(pbaseURL,pAPIKey);
    }

    public static void init(String psAPIBASEURL, String psAPIKey){
        sBaseURL = psAPIBASEURL;
        sAPIKey = psAPIKey;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(TAG, "init: NOT ON MAIN THREAD !!!!!");
        }
    }

    /**
     * Gives an empty string when the request fails, when the reply starts with "OK" and for any
     * unknown reply, so only a reply starting with "NEW" yields a non-empty URL.
     */
    public static String newversionURL(){
        String lResponse = getURL(sBaseURL + "?R=checkver");
        if (null == lResponse) {
            Log.i(TAG, "newversionURL: fail");
            return "";
        } else if (lResponse.startsWith("OK")){
            return "";
        } else if (lResponse.startsWith("NEW")){
            Log.e(TAG, "newversionURL: has new URL response " + lResponse );
            // Skips "NEW" plus one separator character, so "NEW:abc\n" gives "abc"
            return lResponse.substring(4).trim();
        } else {
            Log.e(TAG, "newversionURL: unknown server response " + lResponse);
            return "";
        }
    }
    /**
     * A null from getURL (offline, a non-200 status or an empty body) gives false, and any other
     * reply counts only when it starts with "OK".
     */
    public static Boolean testServerConnection(){
        String lResponse = getURL(sBaseURL + "?R=test");
        if (null == lResponse) {
            Log.i(TAG, "testServerConnection: fail");
            return false;
        } else {
            Log.i(TAG, "testServerConnection: server response " + lResponse);
            return lResponse.startsWith("OK");
        }

    }

    /**
     * Returns the raw body or null unchanged, and getURL has already ended each non-empty line
     * with "\n".
     */
    public static String getHouseholdReportStatus(){
        String lResponse = getURL(sBaseURL + "?R=hh_approvals&csv=1");
        if (null == lResponse) {
            Log.i(TAG, "getHouseholdReportStatus: fail");
        } else {
            Log.i(TAG, "getHouseholdReportStatus: server response " + lResponse);
        }
        return lResponse ;

    }
    /**
     * The id goes in as plain decimal and the two strings are URL-encoded, for example
     * "R=pwdReset&LID=42&PWD=a%26b&RMD=x". postURL then appends the standard parameters, and on
     * most failures it returns "" rather than null, which also fails the "OK" test.
     */
    public static Boolean resetPassword(Integer pId,String pNewPassword,String pRecoveryData) {
        String lResponse = "";
        try {
            lResponse = postURL(sBaseURL, null, null, "R=pwdReset" + "&LID=" + pId.toString() + "&PWD=" + URLEncoder.encode(pNewPassword,"utf-8") +
                    "&RMD=" + URLEncoder.encode(pRecoveryData,"utf-8"));
        if (null == lResponse) {
            Log.i(TAG, "resetPassword: fail");
            return false;
        } else {
            Log.i(TAG, "resetPassword: server response " + lResponse);
            return lResponse.startsWith("OK");
        }
        }catch (Exception ex){
            Log.e(TAG, "resetPassword: exception " , ex);
        }
        // Reached only after an exception, and if URLEncoder threw, lResponse is still "", so the
        // result is false.
        return lResponse.startsWith("OK");
    }


    public static String getURL(String sURL) {
        // Sends no Basic authorization header.
        return getURL(sURL,null,null);
    }

    public static String getURL(String sURL, String Username, String Password) {
        StringBuilder sb = new StringBuilder();
        BufferedReader inputReader = null;
        InputStreamReader input = null;
        HttpsURLConnection connection = null;

        // Offline is a silent null that leaves msLastError as it was, unlike postURL.
        if (!cUtils.isInternetConnected()) {
            // dont set msLastError as we are offline anyway, this is a silent fail
            return null;
        }
        try {
            long start = System.currentTimeMillis();
            // In GET style the standard parameters join the query with "?" or "&".
            sURL = addStdUrlComponents (true,sURL);
            URL url = new URL(sURL);
            connection = (HttpsURLConnection) url.openConnection();

            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-agent", "user-agent: Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3900.0 Iron Safari/537.36");


            // The header is "Basic " plus the Base64 of "user:password", and a null Password is
            // concatenated as the text "null".
            if (Username != null) {
                String userpass = Username + ":" + Password;
                String basicAuth = "Basic " + Base64Encode (userpass);
                Log.d(TAG, "getURL: authorization Basic");
                 connection.addRequestProperty("Authorization", basicAuth);
            }
            Log.d(TAG, "getURL: " + url.toString());


            // getResponseCode is what actually sends the request and waits for the status line.
            Integer responseCode = connection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                input = new InputStreamReader(connection.getInputStream());
                inputReader = new BufferedReader(input);
                String line = null;
                while ((line = inputReader.readLine()) != null) {
                    // A warning marker found past a line's first character discards everything
                    // read so far and stops reading, so the empty builder makes the method return
                    // null.
                    if (line.indexOf("mySQL WARNING") >0) {
                        Log.e(TAG, "getURL: " + String.format("Mysql Error from server API  %s", line));
                        sb = new StringBuilder();
                        // exit whole loop!!
                        break;
                    }
                    // Blank lines are dropped and each kept line ends with "\n", so the lines "OK"
                    // and "x" give "OK\nx\n".
                    if (line.length() > 0) {
                        sb.append(line).append("\n");
                    }
                }
                // The finally block closes these again, and a second close on an already closed
                // reader has no further effect.
                inputReader.close();
                input.close();
            } else {
                // Elapsed time is in whole seconds by integer division, so 2500 ms logs as 2.
                Log.e(TAG, String.format("getURL download error %d after %d s ",responseCode, (System.currentTimeMillis() - start) / 1000));
                msLastError = "ERROR contacting server (code " + responseCode.toString() + ")";
                // read error stream as well
                input = new InputStreamReader(connection.getErrorStream());
                inputReader = new BufferedReader(input);
                String line = null;
                while ((line = inputReader.readLine()) != null) {
                    Log.d(TAG, "getURL: errorlines " + line);
                    }
                inputReader.close();
                input.close();
            }

        } catch (Exception ex) {
            // Lines read before the exception stay in sb and are returned.
            Log.e(TAG, "GetURL Exception: " + ex.getMessage());
            msLastError = "Error Connecting to server :" + ex.getMessage();
        } finally {
            try {
                if (inputReader != null) {
                    inputReader.close();
                }
                if (input != null) {
                    input.close();
                }

                if (null != connection) {
                    connection.disconnect();
                }

            } catch (Exception e) {
                Log.e(TAG, "GetURL Sub Exception when closing streams " + e.getMessage());
            }
        }

        // An empty reply and a failure both give null, so callers cannot tell them apart.
        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns the reply lines joined with no separator, "" after most failures and null only when
     * an error marker is found in the reply.
     */
    public static String postURL(String sURL, String Username, String Password, String sBODY) {

        StringBuilder sb = new StringBuilder();

        BufferedReader inputReader = null;
        InputStreamReader input = null;
        HttpsURLConnection connection = null;
        // Set to false only when getOutputStream returns null, and the method then returns ""
        // early.
        boolean status_returned = true;


        try {
            // Unlike getURL, going offline here sets msLastError, and the method falls through to
            // return "".
            if (!cUtils.isInternetConnected()) {
                Log.e(TAG, "postURL fail, not online");
                msLastError = "ERROR no internet connection";
            } else {

                long start = System.currentTimeMillis();

                // The URL is used as given, because the standard parameters go into the body.
                URL url = new URL(sURL);
                connection = (HttpsURLConnection) url.openConnection();

                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("User-agent", "user-agent: Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3900.0 Iron Safari/537.36");

                if (Username != null) {
                    String authorization = "Basic " + Base64Encode (Username + ":" + Password);
                    connection.addRequestProperty("Authorization", authorization);
                }

                Log.d(TAG, "postURL: " + url.toString());
                OutputStream os = connection.getOutputStream();
                if (os == null) {
                    msLastError = "ERROR sending data to server ";
                    Log.e(TAG, String.format("postURL error opening output stream %d in %d s",
                            connection.getResponseCode(), (System.currentTimeMillis() - start) / 1000));
                    status_returned = false;
                } else {
                    // In POST style the separator is "&" only if the body already has content, and
                    // no "?" is ever added.
                    sBODY = addStdUrlComponents (false,sBODY);
                    OutputStreamWriter osw = new OutputStreamWriter(os);
                    osw.write(sBODY);
                    osw.flush();
                    os.flush();
                    osw.close();
                    os.close();
                }
                if (!status_returned) return "";
                Integer responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    input = new InputStreamReader(connection.getInputStream());
                    inputReader = new BufferedReader(input);
                    String line = null;
                    // status_returned is always true at this point, because a false value already
                    // returned "".
                    while ((line = inputReader.readLine()) != null && status_returned) {
                        if (line.length() > 0) {
                            // Lines are joined with nothing between them, so "OK" and "done"
                            // become "OKdone".
                            sb.append(line);
                        }
                    }
                    inputReader.close();
                    input.close();
                } else {
                    msLastError = "ERROR response from server (" + responseCode.toString() + ")";
                    // This second getResponseCode call returns the status already received and
                    // sends nothing new.
                    Log.e(TAG, String.format("postURL download error %d after %d s ",
                            connection.getResponseCode(), (System.currentTimeMillis() - start) / 1000));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "postURL Exception: " + ex.getMessage());
            msLastError = "ERROR with connection " + ex.getMessage();
        } finally {
            try {
                if (inputReader != null) {
                    inputReader.close();
                }
                if (input != null) {
                    input.close();
                }

                if (null != connection) {
                    connection.disconnect();
                }

            } catch (Exception e) {
                Log.e(TAG, "postURL Sub Exception when closing streams " + e.getMessage());
            }
        }


        String lString = sb.toString();
        // These checks run on the whole joined body, so a marker anywhere past its first character
        // turns the result into null.
        if (lString.indexOf("mySQL WARNING") >0) {
            Log.e(TAG, "postURL: " + String.format("Mysql Error from server API  %s", lString));
            lString = null;
        } else if (lString.indexOf("Fatal Error") >0) {
            Log.e(TAG, "postURL: " + String.format("PHP Error from server API  %s", lString));
            lString = null;
            }


        return lString;
    }
    // A simple function to handle a map of parameters for a postURL function
    public static String postURL (String psURL, String Username, String Password, HashMap pMapData){

        StringBuilder lsParamString = new StringBuilder("");
        boolean lbFirst = true;
        try {
            for (Iterator i = pMapData.keySet().iterator(); i.hasNext(); ) {
                Object keyval = i.next();
                lsParamString.append( lbFirst ? "" : "&").append(keyval.toString()).append("=").append(URLEncoder.encode(pMapData.get(keyval).toString(), "utf-8"));
                lbFirst = false;

            }
        } catch (Exception ex) {
            Log.e(TAG, "postURL: encode exception "+ ex.getMessage() );
            return null;

        }

        String lBODY = lsParamString.toString() ;

        String lResponse = postURL(psURL, Username , Password,lBODY);

        return lResponse;
    }

    public static String Base64Encode(String psString) {
        // NO_WRAP keeps the encoding on a single line, as an Authorization header value must be.
        return(new String(Base64.encode(psString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
    }

    /**
     * A parameter counts as present only when "&" comes before it, as in "&A=", so one that
     * directly follows "?" or starts the body is not seen and is appended again.
     */
    public static String addStdUrlComponents (Boolean pbGETStyle,  String psURL) {
        // adds the standard parameters A D V U when they are not already present
        // A is a api key for the server to accept calls
        // D is the installation id
        // V is the app version
        // U is the current user logged in
        String lsSeparator;
        if (pbGETStyle) {
            lsSeparator = psURL.contains("?") ? "&" : "?";
        } else {
            lsSeparator = psURL.length() > 0 ? "&" : "";
        }
        // U is joined with "&" when V was just appended, and otherwise with the current
        // lsSeparator.
        String lsUserSeparator = "&";

        try {
            if ( !psURL.contains( "&A=" )) {
                psURL = psURL + lsSeparator + "A=" + URLEncoder.encode(sAPIKey, "utf-8");
                lsSeparator = "&";
            }

            if ( !psURL.contains( "&D=" )) {
                psURL = psURL + lsSeparator + "D=" + URLEncoder.encode(cGlobal.getInstallationUUID(), "utf-8");
                lsSeparator = "&";
            }

            if ( !psURL.contains( "&V=" )) {
                psURL = psURL + lsSeparator + "V=" + cGlobal.iAppVersion.toString();
            } else {
                lsUserSeparator = lsSeparator;
            }
            if ( !psURL.contains( "&U=" )) {
                // V and U are appended without URL-encoding, and U falls back to "-1" when no
                // loginPID preference is stored.
                psURL = psURL + lsUserSeparator + "U=" + cGlobal.getPref("loginPID","-1");
            }

        } catch (Exception ex) {
            // If an encoding call throws, the parameters added before it are kept, and the partly
            // extended string is returned.
            Log.e(TAG, "addStdUrlComponents: ", ex);
        }
        return psURL;
    }

}
