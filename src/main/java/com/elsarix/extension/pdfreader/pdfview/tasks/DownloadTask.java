/*
 * Downloads a URL into a local file on a background thread and reports the outcome as one string.
 * doInBackground takes the URL, the target pathname and a cache policy, in that order, opens the
 * connection through connect, and then copies the body into the file in 4096-byte chunks. While
 * copying it publishes a percentage whenever the server gave a length. The result string is null
 * after a completed copy, "Cancelled" if the task was cancelled during the copy, a JSON error
 * object for a non-200 status, or an exception message on failure.
 */
package com.elsarix.extension.pdfreader.pdfview.tasks;

import android.os.AsyncTask;

import com.elsarix.extension.pdfreader.utils.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * Params are the three strings described above, progress values are whole percentages from 0 to
 * 100, and the result is the outcome string.
 */
public class DownloadTask extends AsyncTask<String, Integer, String>
{
    public static final String TAG = DownloadTask.class.getSimpleName();


    @Override
    protected String doInBackground( String... params )
    {
        Logger.d( TAG, "doInBackground( %s )", params[0] );

        try
        {
            URL url = new URL( params[0] );
            // A params array shorter than three throws here, as does a malformed URL; the catch
            // below turns either into the returned message.
            return download( url, params[1], params[2] );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return e.getLocalizedMessage();
        }
    }


    private String download( URL url, String pathname, String cachePolicy )
    {
        return download( url, pathname, cachePolicy, false );
    }

    private String download( URL url, String pathname, String cachePolicy, boolean trustAllCerts )
    {
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        // The result stays null unless the copy loop sees a cancellation, so null is what the
        // caller receives for a completed download.
        String result = null;
        int fileLength = 0;
        try
        {
            // A handshake failure is printed and rethrown, and the outer catch then returns its
            // message like any other failure.
            try
            {
                connection = connect( url, cachePolicy, false );
            }
            catch ( SSLHandshakeException e )
            {
                e.printStackTrace();
                throw e;
            }

            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
            {
                try
                {
                    // A 404 response, for example, becomes {"errorCode":404,"error":"Not Found"}.
                    JSONObject error = new JSONObject();
                    error.put( "errorCode", connection.getResponseCode() );
                    error.put( "error", connection.getResponseMessage() );
                    return error.toString();
                }
                catch ( Exception ee )
                {
                    // This hand-built string is used only if building the JSONObject throws.
                    return "{ 'errorCode': " + connection.getResponseCode() + ", 'error':'" + connection.getResponseMessage() + "'}";
                }
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            // The file is opened only after a 200 status, and FileOutputStream creates or
            // truncates it, so any earlier content at pathname is replaced.
            output = new FileOutputStream( pathname );

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // read returns -1 at end of stream and may fill less than the buffer, which is why the
            // write below uses count rather than the buffer length.
            while ( (count = input.read( data )) != -1 )
            {
                // record the cancellation, the download itself carries on
                if ( isCancelled() )
                {
                    result = "Cancelled";
                }
                // total is a long because total * 100 would overflow an int beyond about 21
                // million bytes. For example, 8192 bytes of a 32768-byte file gives 8192 * 100 /
                // 32768 = 25.
                total += count;
                // publishing the progress....
                if ( fileLength > 0 )
                {
                    // only if total length is known
                    publishProgress( (int) (total * 100 / fileLength) );
                }
                output.write( data, 0, count );
            }
            return result;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            return e.getLocalizedMessage();
        }
        finally
        {
            // Failures while closing are ignored, so they cannot replace the value already
            // returned by the try or catch.
            try
            {
                if ( output != null )
                    output.close();
                if ( input != null )
                    input.close();
            }
            catch ( IOException ignored )
            {
            }

            // disconnect sits outside the inner try, so it still runs when closing a stream
            // failed.
            if ( connection != null )
                connection.disconnect();
        }
    }


    private HttpURLConnection connect( URL url, String cachePolicy, boolean trustAllCerts ) throws Exception
    {

        // Create a trust manager that does not validate certificate chains
        if ( trustAllCerts )
        {
            // Install the all-trusting trust manager
            SSLContext sc = SSLContext.getInstance( "TLS" );
            TrustManager[] trustManagers = new TrustManager[]{new TrustAllX509TrustManager()};
            sc.init( null, trustManagers, new SecureRandom() );
            HttpsURLConnection.setDefaultSSLSocketFactory( sc.getSocketFactory() );

            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier()
            {
                @Override
                public boolean verify( String hostname, SSLSession session )
                {
                    return true;
                }
            };

            // Install the all-trusting host verifier
            HttpsURLConnection.setDefaultHostnameVerifier( allHostsValid );
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The policy is compared with equals, so a null policy throws here and download returns
        // that exception's message. Any value other than "never" turns caching on.
        if ( cachePolicy.equals( "never" ) )
        {
            connection.setUseCaches( false );
            connection.setDefaultUseCaches( false );
            connection.setRequestProperty( "Pragma", "no-cache" );
            connection.setRequestProperty( "Expires", "0" );
        }
        else
        {
            connection.setUseCaches( true );
            connection.setDefaultUseCaches( true );
        }
        // Sends the request; download reads the response code afterwards.
        connection.connect();

        return connection;
    }

}
