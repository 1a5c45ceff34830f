/*
 * Holds one Socket.IO client connection for the whole process. The first call to get or getSync
 * builds the instance, which creates the socket, registers handlers for the "msg" and "socketid"
 * events, and connects. Each handler posts its work to a Handler made in the constructor, so the
 * JSON is read on that Handler's thread. When a "socketid" event brings an id different from the
 * one stored through Taxista, the new id is stored and sent back in a "saveme" event together with
 * getIdchofer.
 */
package net.cydevex.megatur.app;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import net.cydevex.megatur.sp.Taxista;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketSingleton {

    private static SocketSingleton instance = null;
    /**
     * Static and public; saveMe emits through this field, and getSocket returns the same
     * reference.
     */
    public static Socket mSocket;
    private Context context;
    private Handler handler;
    private String TAG = getClass().getSimpleName();
    private Taxista sp;

    /**
     * The server URL is read from the megatur.socket system property, with a built-in default when
     * that property is unset.
     */
    private static final String SERVER = System.getProperty("megatur.socket", "http://203.0.113.6:9001");

    // private constructor.
    private SocketSingleton(Context context) {
        this.context = context;
        // getServerSocket also assigns mSocket; when the URL cannot be parsed it returns null, and
        // this assignment leaves mSocket null.
        mSocket = this.getServerSocket();
        // Binds to the Looper of the thread running the constructor, so that thread must have one;
        // the event handlers post onto it.
        handler = new Handler();
        sp = new Taxista(context);
    }

    /**
     * Static 'instance' method
     */
    public static SocketSingleton get(Context context) {
        // The unsynchronized check is the fast path; only when no instance exists does the call go
        // through the synchronized getSync, which checks again before creating.
        if (instance == null)
            instance = getSync(context);

        // The context is replaced on every call, but sp and handler keep the ones built at first
        // construction.
        instance.context = context;
        return instance;
    }

    /**
     * Static 'instance' method
     */
    public static synchronized SocketSingleton getSync(Context context) {
        if (instance == null) {
            instance = new SocketSingleton(context);
        }
        return instance;
    }

    public Socket getSocket() {
        return this.mSocket;
    }

    private Socket getServerSocket() {
        try {
            mSocket = IO.socket(SERVER);

            // Socket.IO calls listeners off the main thread, so each one posts to handler; args[0]
            // is cast to JSONObject, and the cast fails for any other payload.
            mSocket.on("msg", new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject data = ((JSONObject) args[0]);
                            Log.i(TAG, "msg: " + data.toString());
                        }
                    });
                }
            });
            mSocket.on("socketid", new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject data = ((JSONObject) args[0]);
                            Log.i(TAG, "socketid: " + data.toString());
                            saveMe(data);
                        }
                    });
                }
            });

            // Listeners are registered before connecting, so events that arrive right after the
            // connection are handled.
            mSocket.connect();

            return mSocket;
        } catch (URISyntaxException e) {
            Log.i(TAG, "URISyntaxException ");
            return null;
        }
    }

    private void saveMe(JSONObject data){
        // If the event has no socketid key, getString throws JSONException, and the catch below
        // prints it without storing or emitting anything.
        try{
            // Nothing is sent when the incoming id matches the stored one; for example, stored "a"
            // with incoming "a" is skipped, while incoming "b" stores "b" and emits.
            if(!sp.getSocketId().equals(data.getString("socketid"))){
                String socketid = data.getString("socketid");
                sp.setSocketId(socketid);

                JSONObject obj = new JSONObject();
                // The saveme payload pairs getIdchofer with the id just stored, read back through
                // sp.
                obj.put("cho_id", sp.getIdchofer());
                obj.put("socketid", sp.getSocketId());

                // Save id in the server
                SocketSingleton.mSocket.emit("saveme",obj);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }
}
