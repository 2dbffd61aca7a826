/*
 * Runs an embedded HTTP server that starts listening on its port as soon as it is constructed. A
 * POST to /nuki has its JSON body parsed into a Wert_Post, which is forwarded to the given
 * Messenger as message 1003, with the constructor's ID in arg1. A bad body or a failed send
 * answers an empty 400, and every other path answers an empty 404.
 */
package com.sytavik.sytavik_nuki;

import android.os.Message;
import android.os.Messenger;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer extends NanoHTTPD
{
    private final String TAG_Class ="WebServer" + " : " ;

    private final int m_Port;
    private final  int m_ID_auf_Liste_der_IDs;
    private final Messenger m_Messenger_HTTP_Request;

    private final static Logger Logger = LoggerFactory.getLogger("");

    WebServer( Messenger messenger_HTTP_Request, int port, int ID ) throws IOException
    {
        super(port);
        m_Port = port;
        m_Messenger_HTTP_Request = messenger_HTTP_Request;
        m_ID_auf_Liste_der_IDs = ID;
        start();
        Logger.info( TAG_Class + "Start Port:"+ port);
    }

    int get_Port() {
        return m_Port;
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        try {
            Map<String, String> files = new HashMap<>();
            if( session.getUri().equals("/nuki") ) {
                try {
                    // For a request body that is not form data, NanoHTTPD stores the raw body in
                    // the map under the key postData.
                    session.parseBody(files);
                    String post = files.get("postData");
                    Logger.info( TAG_Class + "Post empfangen data:"+post);
                    Gson gson = new Gson();
                    Wert_Post wert_post = gson.fromJson(post, Wert_Post.class);
                    // Fields missing from the JSON keep their -1 defaults from Wert_Post, so a
                    // body without nukiId or state is rejected. Gson also returns null for an
                    // empty body, which is rejected the same way.
                    if( wert_post == null || wert_post.nukiId == -1 || wert_post.state == -1 )
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "");
                    // A failing send throws into the catch below, which answers 400 instead of
                    // 200.
                    m_Messenger_HTTP_Request.send( Message.obtain(null, 1003, m_ID_auf_Liste_der_IDs, 0, wert_post) );
                    return newFixedLengthResponse("");
                } catch( Exception e ) {

                    Logger.error( TAG_Class + "Error at send a Message e" + e);
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "");
                }
            }
        } catch( Exception e ) {
            Logger.error(TAG_Class + "Error at serve e" + e);
        }
        // Reached for any URI other than /nuki, or when the URI check itself throws.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
    }

}
