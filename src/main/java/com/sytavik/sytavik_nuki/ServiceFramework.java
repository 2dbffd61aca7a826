/*
 * Connects to sytaVik's service on creation, asks it for parameter sets and turns each arriving
 * set into an element entry, a shared local web server and a callback registration on the Nuki
 * bridge. Object values sent by sytaVik become lockAction requests. Lock states arriving as
 * message 1003 go back to sytaVik as object values. Every bridge request passes through the
 * m_Commandos queue, which send_Request drains one request at a time, pausing two seconds after
 * each success. Timers on the shared handler drive parameter retries, the keep-alive with sytaVik
 * and the watchdog bind, and beende_Service tears them down together with the servers and
 * bindings.
 */
package com.sytavik.sytavik_nuki;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.sytavik.sytavik_nuki.watchDog.WatchDog;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Bridges sytaVik and a Nuki bridge. It takes parameters and object values from sytaVik over a
 * Messenger, sends HTTP commands to the bridge one at a time, and reports lock state back. All
 * work runs on the main-looper handler, so the lists below are only touched from that thread.
 */
public class ServiceFramework extends Service {

    /**
     * Full class name of this service, sent to sytaVik as Service_Name in every bundle
     * setBundelInfo builds, that is with the bind intent and with request 102.
     */
    private final String NameService = this.getClass().getName();

    /**
     * Set in onCreate and cleared in onDestroy; being static, it tells other code in the same
     * process whether an instance has been created and not yet destroyed.
     */
    public static boolean isRunning = false;

    /**
     * Created only by showNotification, which runs on the start-foreground action;
     * setColorTextFromNotification and the copy-logger action use it and so rely on that action
     * having come first.
     */
    private NotificationCompat.Builder m_builder;

    /**
     * Wraps the main-looper handler. It is set as replyTo of every outgoing message, returned as
     * binder from onBind and passed to each WebServer; beende_Service sets it to null.
     */
    private Messenger messenger;
    /**
     * Set once sytaVik's service is connected and cleared when that connection is lost; while it
     * is null, send_to_sytaVik only logs and drops messages.
     */
    private Messenger messenger_sytaVik;

    /**
     * Created in onCreate; message 1023 binds it 25 s later, and only beende_Service(true) signs
     * it off.
     */
    WatchDog watchDog;

    /**
     * Kinds of bridge request carried by Command; the response and error listeners in
     * send_Request_1 switch on them to decide how an answer is read and logged.
     */
    final int TYPE_COMMAND_DEL_Callback = 0;
    final int TYPE_COMMAND_ADD_Callback = 1;
    final int TYPE_COMMAND_GET_State = 2;
    final int TYPE_COMMAND_Action = 3;

    /**
     * String resources for the four objects this plugin offers to sytaVik. Position i here, in
     * m_Objekt_Typen and in m_Objekt_Flags describes the same object, and the order matches the
     * INDEX_Objeket_* constants.
     */
    public int[] m_Objekt_Namen =
                    {R.string.Objekt_0, R.string.Objekt_1,
                    R.string.Objekt_2, R.string.Objekt_3};

    /**
     * Type of each object, sent unchanged in the Objekt_Type array of message 107.
     */
    public int[] m_Objekt_Typen = {1, 1, 1, 1};

    /**
     * Flags of each object, sent unchanged in the Objekt_Flag array of message 107; the first two
     * positions belong to the objects written by sytaVik, the last two to the reported ones.
     */
    public int[] m_Objekt_Flags = {29, 29, 11, 11};

    /**
     * Positions inside the "Parameter" string array sent by sytaVik. Every parameter set must
     * have at least five entries.
     */
    final int INDEX_PARAMETER_IP_ADRESS_bridge = 0;
    final int INDEX_PARAMETER_Port_bridge = 1;
    final int INDEX_PARAMETER_token_bridge = 2;
    final int INDEX_PARAMETER_Nuki_ID_hex = 3;
    /**
     * Port of the local web server and of the callback URL registered at the bridge; only the
     * first parameter set's value opens a server.
     */
    final int INDEX_PARAMETER_Port_WebServer = 4;

    /**
     * Positions in the object value arrays exchanged with sytaVik: 0 and 1 arrive in message 108
     * and become bridge commands, 2 and 3 are sent back from message 1003.
     */
    final int INDEX_Objeket_Auf_Zu = 0;
    final int INDEX_Objeket_Aufsperren = 1;
    final int INDEX_Objeket_Status_Auf_Zu = 2;
    final int INDEX_Objeket_Batterie_schwach = 3;

    private final String TAG = "Service_NUKI : ";
    /**
     * Final because the constructor creates it; the same instance has to be used for bindService
     * and unbindService.
     */
    private final ServiceConnection m_Connection;

    /**
     * Shown after "V" in the notification title; onStartCommand replaces it from the VERSION extra
     * of the start-foreground intent, falling back to "unknown".
     */
    private String version = "unbekannt";

    /**
     * One entry per parameter set received in message 100. m_Parameter and m_ID are appended
     * together and read by the same index, so index i in both belongs to one sytaVik element;
     * Commands, the WebServer and message arg1 values carry this index.
     */
    private final List<List<String>> m_Parameter = new ArrayList<>();
    private final List<Integer> m_ID = new ArrayList<>();
    /**
     * Holds at most one server, because case 100 creates one only while the list is empty.
     */
    private final List<WebServer> m_Web_Server_array = new ArrayList<>();
    /**
     * FIFO of pending bridge requests. The head is the request on its way and is removed only when
     * its answer or error arrives; new commands are appended at the end, which keeps that head in
     * place.
     */
    private final List<Command> m_Commandos = new ArrayList<>();
    /**
     * Counts the 1000 retries; it is never reset, so the limit applies once per service instance.
     */
    private int countVersuche = 0;
    /**
     * True from adding a request to the Volley queue until its response or error listener runs;
     * send_Request waits on it.
     */
    private boolean m_Request_laeuft = false;
    /**
     * Created on the first request in send_Request_1 and stopped in beende_Service.
     */
    private RequestQueue m_Queue;

    /**
     * Main-looper handler for all sytaVik, web and timer messages; beende_Service sets it to null,
     * which onDestroy reads as teardown already done.
     */
    private Handler handler;

    /**
     * Dispatches on msg.what. Each case reads its data from msg.obj or arg1, the outer catch logs
     * any exception so the handler goes on with later messages, and true is returned for every
     * message.
     */
    private class IncomingHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            String[] parameters;
            String[] werte;
            int id;
            boolean[] update;
            Bundle bundle;

            try {
                // Nachrichten von sytaVik (unter 1000) und interne Nachrichten (ab 1000)
                switch (msg.what) {
                    // A parameter set for one element. Removing 1000 stops the retry loop that
                    // asks sytaVik for parameters. Each message appends a new entry, even for an
                    // element ID already listed, and case 108 then uses the first matching entry.
                    case 100:
                        handler.removeMessages(1000);

                        parameters = null;
                        int ID = -1;
                        int Name_ID = -1;
                        if (msg.obj != null) {
                            bundle = (Bundle) msg.obj;
                            try {
                                parameters = bundle.getStringArray("Parameter");
                                if (parameters != null)
                                    m_Parameter.add(Arrays.asList(parameters));
                                ID = bundle.getInt("Element_ID");
                                Name_ID = bundle.getInt("Element_Name_ID");
                                if (parameters != null)
                                    m_ID.add(ID);
                            } catch (Exception xx) {
                                MainApplication.Logger.error(TAG + "Parameter Error");
                            }
                        }

                        if (parameters != null) {
                            // getInt returns 0 for an absent key, so ID and Name_ID stay -1 only
                            // when no bundle arrived or reading it threw.
                            if (Name_ID != -1)
                                send_to_sytaVik_info(Name_ID, "NUKI\nToken: " + parameters[INDEX_PARAMETER_token_bridge]);
                            if (ID != -1)
                                send_to_sytaVik_info(ID, "OK ");

                            //Ausgab was angekommen ist
                            String out = TAG + "ID:" + ID + "  Message " + "WHAT__sytaVik_____nach_EXTERN" + "_set_Objekte_Parameter received ";
                            StringBuilder help_String = new StringBuilder(out);
                            // Token nicht protokollieren
                            for (int i = 0; i < parameters.length; i++)
                                help_String.append(i == INDEX_PARAMETER_token_bridge ? "***" : parameters[i]).append("   ");

                            MainApplication.Logger.info("{}  ID:{}", help_String, ID);

                        } else
                            MainApplication.Logger.error(TAG + "no Parameter reseiced");

                        // Works on the last stored set, which is the one just added. If this
                        // message carried no parameters, the previous set is used again; with no
                        // set at all, get(-1) throws and the catch below ends the service.
                        try {
                            int index_Parameter = m_Parameter.size() - 1;
                            List<String> parameter = m_Parameter.get(index_Parameter);


                            // A non-numeric port throws here and also ends the service.
                            int Port = Integer.parseInt(parameter.get(INDEX_PARAMETER_Port_WebServer));
                            // All sets share the first web server. Example: with the first set on
                            // 8080, a second set on 8081 gets an info message naming 8080, while a
                            // second set on 8080 silently reuses the server.
                            if (!m_Web_Server_array.isEmpty()) {
                                if (Port != m_Web_Server_array.get(0).get_Port()) {
                                    String out_Info = getResources().getString(R.string.nur_Prot_wie_erster_Web_Server) + m_Web_Server_array.get(0).get_Port();
                                    MainApplication.Logger.info(TAG + "abc{} ", out_Info);
                                    send_to_sytaVik_info(m_ID.get(index_Parameter), out_Info);
                                }
                            } else {
                                // The server gets the service messenger and the index of the set
                                // that created it.
                                WebServer web_Server = new WebServer(messenger, Port, index_Parameter);
                                m_Web_Server_array.add(web_Server);
                            }

                            //sende Objekt Definitionen
                            String[] defObjekt_Name = new String[m_Objekt_Namen.length];
                            for (int i = 0; i < m_Objekt_Namen.length; i++) {
                                defObjekt_Name[i] = getResources().getString(m_Objekt_Namen[i]);
                            }
                            // Announces the four objects to this set's element with message 107.
                            send_to_sytaVik_set_Objektname(m_ID.get(index_Parameter), defObjekt_Name, m_Objekt_Typen, m_Objekt_Flags);

                            // Bridge callback setup follows in 2 s as message 1004, with the set's
                            // index in arg1.
                            handler.sendMessageDelayed(Message.obtain(null, 1004, index_Parameter, 0), 2000);
                            if (ID != -1)
                                send_to_sytaVik_info(ID, parameter.get(INDEX_PARAMETER_Nuki_ID_hex));

                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "Error receiving parameters e:{}", String.valueOf(e));
                            beende_Service();
                        }

                        break;
                    // Object values from sytaVik for one element. werte and update are parallel
                    // arrays indexed by the INDEX_Objeket_* constants, and only entries whose
                    // update flag is set are acted on. If update is shorter than werte, the catch
                    // at the end of this case logs the exception and later entries are skipped.
                    case 108:
                        try {
                            bundle = (Bundle) msg.obj;
                            werte = bundle.getStringArray("Objekt_Wert_from_sytaVik");
                            update = bundle.getBooleanArray("Objekt_update_from_sytaVik");


                            id = bundle.getInt("Element_ID");

                            // Maps sytaVik's element ID to the index shared by m_ID and
                            // m_Parameter. The first match wins, and an unknown ID leaves -1 so
                            // nothing is sent.
                            int index_Process = -1;
                            for (int i = 0; i < m_ID.size(); i++) {
                                if (id == m_ID.get(i)) {
                                    index_Process = i;
                                    break;
                                }
                            }
                            if (werte != null && index_Process != -1) {
                                for (int k = 0; k < werte.length; k++) {
                                    if (werte[k] != null) {
                                        if (update != null && update[k]) {
                                            // An empty value counts as "0".
                                            if (werte[k].isEmpty())
                                                werte[k] = "0";
                                            switch (k) {
                                                // "1" queues lockAction 1; any other value, "0"
                                                // included, queues action 2. The codes are passed
                                                // through as the bridge's action parameter.
                                                case INDEX_Objeket_Auf_Zu:
                                                    if (werte[k].equals("1")) {
                                                        send_Command_to_bridge(index_Process, "1");
                                                    } else {
                                                        send_Command_to_bridge(index_Process, "2");
                                                    }
                                                    break;
                                                case INDEX_Objeket_Aufsperren:
                                                    // Only "1" queues action 3; any other value sends
                                                    // nothing, so this object acts as a trigger.
                                                    if (werte[k].equals("1")) {
                                                        send_Command_to_bridge(index_Process, "3");
                                                    }
                                                    break;
                                                // Status and battery are outputs reported to
                                                // sytaVik. Values written to them are ignored.
                                                case INDEX_Objeket_Status_Auf_Zu:
                                                case INDEX_Objeket_Batterie_schwach:
                                                    break;
                                                default:
                                                    MainApplication.Logger.error(TAG + "Wrong index on object index:{}", k);
                                                    break;
                                            }

                                        }
                                    } else
                                        MainApplication.Logger.error(TAG + "objektwerte[i] == null");


                                }
                            } else
                                MainApplication.Logger.error(TAG + "objektwerte == null");
                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "Fatal Error #1  e:{}", String.valueOf(e));
                        }

                        break;
                    case 105: //Wir sollen den Service beenden
                        MainApplication.Logger.info(TAG + "service should be terminated by sytaVik");

                        beende_Service();
                        break;
                    case 120:
                        handler.sendEmptyMessageDelayed(1002, 10000);
                        break;
                    // Accepted and ignored, so it is not logged as unknown by the default branch.
                    case 122:
                        break;
                    // Logger_Level from the bundle becomes the new level of MainApplication's
                    // logger.
                    case 126:

                        bundle = (Bundle) msg.obj;
                        String level = bundle.getString("Logger_Level");
                        MainApplication.Logger.error(TAG + "Logger Level to Level: {}", level);
                        MainApplication.setLoggerLevel(level);


                        break;
                    // Retry for parameters while no message 100 has arrived. The first 1000 comes
                    // 10 s after onCreate, and countVersuche is compared before it is incremented.
                    // Passes with counts 0 to 3 ask again every 2 s (10, 12, 14, 16 s), and the
                    // fifth, at 18 s, ends the service with a toast.
                    case 1000:
                        if (countVersuche++ > 3) {
                            MainApplication.Logger.error(TAG + "service can only be started by sytaVik.");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden), Toast.LENGTH_LONG).show();
                            beende_Service();
                            return true;
                        }
                        MainApplication.Logger.info(TAG + "load again Parameter.");

                        sendGetParameter();
                        handler.sendEmptyMessageDelayed(1000, 2000L);
                        break;
                    // Keep-alive ping with the first element's ID as arg1. With m_ID still empty,
                    // get(0) throws, the outer catch logs it and this pass sets no 1001 timeout.
                    case 1002:
                        send_to_sytaVik(m_ID.get(0));
                        handler.removeMessages(1001);
                        // Keep-alive: every 1002 pushes the 1001 timeout back by 22 s. sytaVik
                        // answers with 120, which schedules the next 1002 in 10 s. sytaVik
                        // therefore has about 22 − 10 = 12 s to reply before the service ends.
                        handler.sendEmptyMessageDelayed(1001, 22000);
                        break;
                    // Keep-alive timeout: 22 s went by after the last ping without another 1002
                    // moving it.
                    case 1001:
                        MainApplication.Logger.error(TAG + "sytaVik does not answer anymore exters quit APP");
                        beende_Service();
                        break;
                    // Queues three requests for the set in arg1, in this order: remove callback 0,
                    // add a callback pointing to this device's IPv4 address, the web-server port
                    // and path /nuki, then list the bridge's devices. The list request carries the
                    // Nuki ID parsed as hex, e.g. "1A" becomes 26, to pick this lock out of the
                    // answer.
                    case 1004:
                        try {
                            List<String> parameter = m_Parameter.get(msg.arg1);
                            String http_Del = "http://" + parameter.get(INDEX_PARAMETER_IP_ADRESS_bridge) + ":" +
                                    parameter.get(INDEX_PARAMETER_Port_bridge) +
                                    "/callback/remove?token=" + parameter.get(INDEX_PARAMETER_token_bridge) + "&id=0";
                            m_Commandos.add(new Command(http_Del, msg.arg1, TYPE_COMMAND_DEL_Callback, 0L));

                            String http_Add = "http://" + parameter.get(INDEX_PARAMETER_IP_ADRESS_bridge) + ":" +
                                    parameter.get(INDEX_PARAMETER_Port_bridge) +
                                    "/callback/add?url=http://" + get_eigene_IP_Adresse() + ":" +
                                    parameter.get(INDEX_PARAMETER_Port_WebServer) + "/nuki&token=" +
                                    parameter.get(INDEX_PARAMETER_token_bridge) + "&id=0";
                            m_Commandos.add(new Command(http_Add, msg.arg1, TYPE_COMMAND_ADD_Callback, 0L));

                            String http_List = "http://" + parameter.get(INDEX_PARAMETER_IP_ADRESS_bridge) + ":" +
                                    parameter.get(INDEX_PARAMETER_Port_bridge) +
                                    "/list?token=" + parameter.get(INDEX_PARAMETER_token_bridge);
                            // If the hex ID does not parse, the two callback requests stay queued
                            // and go out with the next send_Request call.
                            m_Commandos.add(new Command(http_List, msg.arg1, TYPE_COMMAND_GET_State,
                                    Long.parseLong(parameter.get(INDEX_PARAMETER_Nuki_ID_hex), 16)));

                            send_Request();
                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "Fatal Error #2  e:{}", String.valueOf(e));
                        }
                        break;
                    // One second after a logger copy, puts the action title and the notification
                    // color back to their normal values.
                    case 1005:
                        setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files),
                                ContextCompat.getColor(getApplicationContext(), R.color.colorknXpressoGruen));
                        break;
                    // Sends the string in msg.obj as info text to every element.
                    case 1007:
                        send_Messeage_on_all_Info_Windows((String) msg.obj);
                        break;
                    // A Wert_Post lock state for the set whose index is in arg1. State 1 is
                    // reported as "0" and state 3 as "1"; any other state sends no status, while
                    // the battery object is sent on every pass.
                    case 1003:
                        try {
                            Wert_Post post =  (Wert_Post) msg.obj;
                            String wert = "";
                            if (post.state == 1)
                                wert = "0";
                            if (post.state == 3)
                                wert = "1";
                            if (!wert.isEmpty()) {
                                send_to_sytaVik_Wert(m_ID.get(msg.arg1), INDEX_Objeket_Status_Auf_Zu, wert);
                            }

                            if (post.batteryCritical) {
                                send_to_sytaVik_Wert(m_ID.get(msg.arg1), INDEX_Objeket_Batterie_schwach, "1");
                            } else {
                                send_to_sytaVik_Wert(m_ID.get(msg.arg1), INDEX_Objeket_Batterie_schwach, "0");
                            }
                            MainApplication.Logger.error(TAG + "nach sytaVik Zustand:{}", post.state);

                        } catch (Exception e) {
                            MainApplication.Logger.error(TAG + "ERROR at WHAT__EXTERN________von__WEB_NUKI_Post_empfangen  e:{}", String.valueOf(e));
                        }
                        break;
                    // Delayed follow-up from a successful answer: tries the next queued request.
                    case 1009:
                        send_Request();
                        break;
                    // Binds the watchdog 25 s after onCreate.
                    case 1023:
                        watchDog.bind_to_WatchDog();
                        break;
                    default:
                        MainApplication.Logger.error(TAG + "not :{}", msg.what);
                        break;
                }
            } catch (Exception e) {
                MainApplication.Logger.error(TAG + "Fatal Error in Main Switch what:{}   e:", msg.what, e);
            }
            return true;
        }
    }


    /**
     * Field initializers and this constructor run before onCreate and onBind, so the handler, its
     * messenger and the connection object exist from the first lifecycle call on.
     */
    public ServiceFramework() {
        handler =
                new Handler(Looper.getMainLooper(), new IncomingHandler());
        messenger = new Messenger(handler);
        m_Connection = new RemoteServiceConnection();
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        MainApplication.Logger.info(TAG + "onDestroy");
        // StopService and the last unbind only stop the service: the web server, the binding to
        // sytaVik and the timers are released here, unless beende_Service has done so already.
        if (handler != null)
            beende_Service();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MainApplication.Logger.info(TAG + "onCreate");
        isRunning = true;
        createNotificationChannel();
        watchDog = new WatchDog(this.getApplicationContext());

        // Without a binding to sytaVik no timers are started; the activity is opened with
        // "kein_sytavik" instead.
        if (!bind_to_Service()) {
            intentToActivty("kein_sytavik");
            MainApplication.Logger.error(TAG + "sytaVik nicht vorhanden");
            return;
        }

        // If message 100 arrives within these 10 s, it removes this timer and no retry happens.
        handler.sendEmptyMessageDelayed(1000, 10000L); // in 10 Sekunden
        handler.sendEmptyMessageDelayed(1023, 25000L); // in 25Sekunden
    }

    /**
     * stopForeground(boolean) is deprecated from API 24; this wrapper keeps the warning
     * suppression to the pre-N path.
     */
    @SuppressWarnings("deprecation")
    private void stopForeground_KleinerSDK24() {
        this.stopForeground(true);
    }

    /**
     * Called by the system when a foreground-service time limit for this service runs out; the
     * service then tears itself down.
     */
    @Override
    public void onTimeout(int type, int reason) {
        MainApplication.Logger.warn(TAG + "onTimeout: type={}   reason={}   (System-Timeout)", type, reason);
        beende_Service();
    }

    /**
     * Dispatches on the intent action. A null intent only logs; every path except StopService
     * returns START_REDELIVER_INTENT, and StopService returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            MainApplication.Logger.error(TAG + "onStartCommand Excetion: intent== null");
            return START_REDELIVER_INTENT;
        }
        if (intent.getAction() != null && intent.getAction().equals("com.sytavik.sytavik_instar.action.startforeground")) {
            MainApplication.Logger.info(TAG + "Starte Service");
            Bundle bundle = intent.getExtras();
            if (bundle == null)
                version = "unknown";
            else
                version = bundle.getString("VERSION", "unknown");

            showNotification();
            // Notification id 205 is the same one setColorTextFromNotification posts to, so its
            // updates replace this notification.
            startForeground(205
                    , m_builder.build());

        } else if (intent.getAction() != null && intent.getAction().equals("com.sytavik.sytavik_instar.action.stopforeground")) {
            MainApplication.Logger.info(TAG + "service hue : Stop Service");
            // Below API 24 the boolean stopForeground is used, from there on
            // STOP_FOREGROUND_DETACH, which keeps the notification shown after leaving the
            // foreground; beende_Service then cancels all notifications anyway.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                stopForeground_KleinerSDK24();
            else
                stopForeground(STOP_FOREGROUND_DETACH);
            // This stop path also signs off the watchdog.
            beende_Service(true);

        } else if (intent.getAction() != null && intent.getAction().equals("com.sytavik.sytavik_framework.action.copyLoggerFiles")) {
            // The title change is posted silently, and silence is switched back off afterwards for
            // later builds.
            m_builder.setSilent(true);
            setColorTextFromNotification(getString(R.string.notification_text_copy_Logger_Files_OK), ContextCompat.getColor(this, R.color.colorFileTansferPush));
            m_builder.setSilent(false);

            // The log directory comes from a system property whose name is stored in a string
            // resource.
            String path = System.getProperty(getString(R.string.key_LogHome));
            File directory = new File(path);
            Files_sytaVik_PlugIn files_sytaVik_plugIn = new Files_sytaVik_PlugIn(getApplicationContext());
            // Files are copied only from Android Q on; below it only the notification changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                files_sytaVik_plugIn.copyLoggerFiles(directory.listFiles());


            handler.sendEmptyMessageDelayed(1005, 1000);

        } else if ("StopService".equals(intent.getAction())) {
            this.stopSelf();
            return START_NOT_STICKY;

        }

        return START_REDELIVER_INTENT;
    }

    /**
     * Changes the notification color and renames the logger-copy action; matching either of its
     * two titles lets the action switch between them any number of times. The updated notification
     * is posted under id 205 only when POST_NOTIFICATIONS is granted, otherwise only logged.
     */
    private void setColorTextFromNotification(String NEWtitel, int NEW_Color) {

        m_builder.setColor(NEW_Color);

        for (NotificationCompat.Action action : m_builder.mActions) {
            if (action.title.equals(getString(R.string.notification_text_copy_Logger_Files)) ||
                    action.title.equals(getString(R.string.notification_text_copy_Logger_Files_OK))) {
                action.title = NEWtitel;
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationManager.notify(205, m_builder.build());
        } else {
            MainApplication.Logger.error("Keine Berechtigung Notification");
        }
    }

    /**
     * Runs when the last client unbinds and stops the service. Returning false means a later bind
     * goes through onBind again, not onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        MainApplication.Logger.info("Application onUnbind keiner mehr am Service gebunden");
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MainApplication.Logger.info("Application onUnbind  Package: {}  data:{}  Identifier:{} xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier());
            } else
                MainApplication.Logger.info("Application onUnbind  Package: {}  data:{} xyyx", intent.getPackage(), intent.getDataString());
        } else MainApplication.Logger.info("Application onUnbind  ohne  Package xyyx");

        this.stopSelf();
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        MainApplication.Logger.info("Application onRebind");
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  Identifier:{}  xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier());
            } else
                MainApplication.Logger.info("Application onRebind  Package: {}  data:{}  xyyx", intent.getPackage(), intent.getDataString());
        } else MainApplication.Logger.info("Application onRebind  ohne  Package  xyyx");
    }


    /**
     * sytaVik binding to this plugin; the extra "extern" is only logged. The activity is sent
     * "beenden", the first keep-alive ping is scheduled in 10 s, and the returned binder lets
     * sytaVik send messages to the handler.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        String wer = intent.getStringExtra("extern");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MainApplication.Logger.info("Application onBind  Package: {}  data:{}  Identifier:{} wer:{} xyyx", intent.getPackage(), intent.getDataString(), intent.getIdentifier(), wer);
        } else
            MainApplication.Logger.info("Application onBind  Package: {}  data:{} wer:{} xyyx", intent.getPackage(), intent.getDataString(), wer);


        intentToActivty("beenden");
        handler.sendEmptyMessageDelayed(1002, 10000);
        return messenger.getBinder();
    }


    /**
     * Starts MainActivity through an immutable PendingIntent carrying the given value as extra
     * Framework; FLAG_UPDATE_CURRENT replaces the extra of an earlier PendingIntent with the same
     * request code 0. A cancelled intent is only logged.
     */
    private void intentToActivty(String framework) {
        final Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
        activityIntent.putExtra("Framework", framework);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            MainApplication.Logger.warn("PendingIntent.CanceledException {}", e.toString());

        }


    }

    /**
     * Identity bundle for sytaVik with app name, package name and class name; it travels with the
     * bind intent and with parameter request 102.
     */
    private Bundle setBundelInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("APP_Name", this.getResources().getString(R.string.app_name));
        bundle.putString("Package_Name", this.getPackageName());
        bundle.putString("Service_Name", NameService);
        return bundle;
    }

    /**
     * Walks the network interfaces in enumeration order and returns the first non-loopback IPv4
     * address found. A null host string returns "" at once, as do no match and any exception; case
     * 1004 then builds the callback URL with an empty host.
     */
    private String get_eigene_IP_Adresse() {
        String ip = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        if (addr instanceof Inet4Address) {
                            if (addr.getHostAddress() != null)
                                ip = addr.getHostAddress().toUpperCase();
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            MainApplication.Logger.error(TAG + "Error at get_eigene_IP_Adresse   e:{}", String.valueOf(ex));
        }
        return "";

    }


    /**
     * Queues one lockAction request for the set at index and starts sending if idle. The hex Nuki
     * ID becomes decimal in the URL, e.g. "1A2B" gives nukiId=6699. A bad index or ID is logged,
     * and nothing is queued.
     */
    private void send_Command_to_bridge(int index, String Action) {
        String http_String = "";
        try {
            List<String> parameter = m_Parameter.get(index);
            String str_ID = parameter.get(INDEX_PARAMETER_Nuki_ID_hex);
            long nuki_ID = Long.parseLong(str_ID, 16);

            http_String = "http://" + parameter.get(INDEX_PARAMETER_IP_ADRESS_bridge) + ":" +
                    parameter.get(INDEX_PARAMETER_Port_bridge) +
                    "/lockAction?nukiId=" + nuki_ID + "&action=" + Action + "&token=" + parameter.get(INDEX_PARAMETER_token_bridge);
            Command command = new Command(http_String, index, TYPE_COMMAND_Action, 0L);
            m_Commandos.add(command);
            send_Request();

        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "Fatal Error in send_Command_to_bridge e:{}", String.valueOf(e));
        }
    }

    /**
     * Creates the low-importance notification channel from Android O on; older versions take no
     * channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id "sytaVik" must match the id used by the builder in
            // showNotification.
            NotificationChannel channel = new NotificationChannel("sytaVik", name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                try {
                    notificationManager.createNotificationChannel(channel);
                } catch (Exception e) {
                    MainApplication.Logger.error(TAG + "notificationManager.createNotificationChannel e: {}", String.valueOf(e));

                }
            }
        }
    }

    /**
     * Asks sytaVik for parameters with message 102 and the identity bundle; answers arrive as
     * message 100.
     */
    private void sendGetParameter() {
        send_to_sytaVik(Message.obtain(null, 102, setBundelInfo()));
    }

    /**
     * Sends message 119 with the given element ID in arg1; case 1002 uses it as the keep-alive
     * ping.
     */
    void send_to_sytaVik(int index_sofort_sytaVik_anmelden) {
        send_to_sytaVik(Message.obtain(null, 119, index_sofort_sytaVik_anmelden, 0));
    }


    void send_to_sytaVik(Message toSytavik) {
        try {
            // replyTo lets sytaVik answer this service. Without a sytaVik messenger the
            // message is dropped and only logged.
            toSytavik.replyTo = messenger;
            if (messenger_sytaVik != null) {
                messenger_sytaVik.send(toSytavik);
            } else {
                MainApplication.Logger.error(TAG + "Fatal Error at send_to_sytaVik what:{} messenger_sytaVik == null ", toSytavik.what);
            }
        } catch (RemoteException e) {
            MainApplication.Logger.error(TAG + "Fatal Error at send_to_sytaVik what:{}  e:", toSytavik.what, e);
        }
    }

    /**
     * Reports one object value: message 101 with the element ID in arg1, the object index in arg2
     * and the value under Objekt_Wert_to_sytaVik.
     */
    void send_to_sytaVik_Wert(int ID, int index, String sytaVik_Value) {
        Bundle bundel = new Bundle();
        bundel.putString("Objekt_Wert_to_sytaVik", sytaVik_Value);
        send_to_sytaVik(Message.obtain(null, 101, ID, index, bundel));
    }

    /**
     * Sends info text for an element as message 103, with the element ID in arg1.
     */
    void send_to_sytaVik_info(int ID, String sytaVik_Value) {
        Bundle bundel = new Bundle();
        bundel.putString("Info", sytaVik_Value);
        send_to_sytaVik(Message.obtain(null, 103, ID, 0, bundel));
    }

    /**
     * Sends the object definitions as message 107; the three arrays go into one bundle and are
     * read by the same position. A null name array sends nothing.
     */
    void send_to_sytaVik_set_Objektname(int ID, String[] sytaVik_Value, int[] typen, int[] flags) {
        Message message = null;
        try {
            if (sytaVik_Value != null) {
                Bundle bundel = new Bundle();
                bundel.putStringArray("Objekt_NAME ", sytaVik_Value);
                bundel.putIntArray("Objekt_Type", typen);
                bundel.putIntArray("Objekt_Flag", flags);
                message = Message.obtain(null, 107, ID, 0, bundel);
            }
            if (message != null)
                send_to_sytaVik(message);
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "Fatal Error at send_to_sytaVik at end_to_sytaVik_get_Parameter e:{}", String.valueOf(e));
        }

    }


    /**
     * Ends the service without signing off the watchdog.
     */
    public void beende_Service() {
        beende_Service(false);
    }

    /**
     * Cancels all notifications and stops the web servers. It unbinds from sytaVik, ignoring an
     * unbind that fails, and signs off the watchdog only when revocation is true. It cancels the
     * bridge requests still on their way. Clearing the handler drops every pending timer,
     * including retries, keep-alive and the watchdog bind.
     */
    public void beende_Service(boolean revocation) {
        MainApplication.Logger.info(TAG + "Service exit");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancelAll();
        if (watchDog != null && revocation)
            watchDog.abmelden();
        try {

            for (WebServer webServer : m_Web_Server_array) {
                webServer.closeAllConnections();
                webServer.stop();
            }

        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "Error at exit WebServer   e:{}", String.valueOf(e));
        }


        if (m_Connection != null) {
            MainApplication.Logger.info(TAG + "unbind Service");
            try {
                // unbindService throws when this connection is not bound, for example after
                // bind_to_Service failed; that exception is ignored.
                unbindService(m_Connection);
            } catch (Exception ignored) {
            }
        }

        // Requests still on their way are cancelled, so that no answer reaches the cleared handler.
        if (m_Queue != null) {
            m_Queue.cancelAll(request -> true);
            m_Queue.stop();
        }

        // onDestroy only calls this method while handler is non-null, so nulling it after clearing
        // its queue makes a second pass from onDestroy skip.
        if (handler != null) {
            try {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            } catch (Exception e) {
                MainApplication.Logger.error(TAG + "Error at finish   e:{}", String.valueOf(e));
            }
        }
        this.stopSelf();
        messenger = null;

        MainApplication.Logger.info(TAG + " is finished");

    }

    /**
     * Binds to sytaVik's service by explicit package and class, creating it if needed. True only
     * means bindService accepted the request; the messenger arrives later in onServiceConnected.
     * Every failure is logged and returns false.
     */
    public boolean bind_to_Service() {
        final Intent intent = new Intent();
        intent.setClassName("com.sytavik.sytavik", "com.sytavik.sytavik.Service_externe_Apps");
        intent.putExtras(setBundelInfo());

        try {
            boolean erg = bindService(intent, m_Connection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);
            if (erg) {
                MainApplication.Logger.info(" verbinde mit sytaVik xyyx");
                return true;
            } else {
                MainApplication.Logger.error(" konnte nicht an sytaVik gebunden werden (bindService=false) xyyx");
            }
        } catch (SecurityException se) {
            MainApplication.Logger.error(" SecurityException beim Binden: {} xyyx", String.valueOf(se));
        } catch (IllegalArgumentException iae) {
            MainApplication.Logger.error(" IllegalArgumentException (Klassenname/Visibility?): {} xyyx", String.valueOf(iae));
        } catch (Exception e) {
            MainApplication.Logger.error(" Fehler beim Binden: {} xyyx", String.valueOf(e));
        }
        return false;
    }

    /**
     * Builds m_builder for channel "sytaVik": tapping opens MainActivity in a fresh task, and from
     * Android O on an action button sends the copyLoggerFiles action back to this service. An
     * error while adding the large icon or the action is logged, leaving the builder without them.
     */
    private void showNotification() {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.sytavik.sytavik_instar.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        notificationIntent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);


        m_builder =
                new NotificationCompat.Builder(this, "sytaVik")
                        .setContentTitle(getString(R.string.app_name) + " V" + version)
                        .setTicker(getString(R.string.notification_ticker))
                        .setSound(null)
                        .setSilent(true)
                        .setContentText(String.format(getString(R.string.notification_text_Main))
                        )
                        .setSmallIcon(R.drawable.ic_logo_sytavik_schwarz_weiss)
                        .setColor(ContextCompat.getColor(this, R.color.colorknXpressoGruen))
                        .setContentIntent(pendingIntent);

        try {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notication_big);
            m_builder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


                Intent helpIntent = new Intent(this, ServiceFramework.class);
                helpIntent.setAction("com.sytavik.sytavik_framework.action.copyLoggerFiles");
                helpIntent.setPackage(this.getPackageName());
                PendingIntent pendingIntent_copy_Files = PendingIntent.getService(this,
                        0, helpIntent, PendingIntent.FLAG_MUTABLE);
                NotificationCompat.Action copyLoggerFiles = new NotificationCompat.Action(null,
                        this.getString(R.string.notification_text_copy_Logger_Files), pendingIntent_copy_Files);
                m_builder.addAction(copyLoggerFiles);


            }


        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "bei setLageIcon beim Notification bilder  e:{}", String.valueOf(e));
        }


    }


    private void send_Request() {
        // Starts sending only when commands are queued, no delayed 1009 follow-up is pending and no
        // request is on its way. A pending 1009 or the answer to that request sends the next one.
        if (!m_Commandos.isEmpty() && !handler.hasMessages(1009) && !m_Request_laeuft)
            send_Request_1();
    }

    /**
     * Sends the head of m_Commandos as a GET without removing it; the listeners remove it when the
     * answer or error comes back.
     */
    private void send_Request_1() {

        if (!m_Commandos.isEmpty()) {
            Command command = m_Commandos.get(0);

            // One queue for all commands, made with the first one and stopped in beende_Service.
            if (m_Queue == null)
                m_Queue = Volley.newRequestQueue(this);
            MainApplication.Logger.info(TAG + "send 1 Commando to the NUKI bridge:{}", url_ohne_Token(command.get_url()));

            StringRequest stringRequest = new StringRequest(Request.Method.GET, command.get_url().toString(),
                    response -> {
                        // The flag is cleared first, so the 1009 follow-up or a new command can
                        // send the next request.
                        m_Request_laeuft = false;
                        switch (command.type_command) {
                            case TYPE_COMMAND_DEL_Callback:
                                MainApplication.Logger.info(TAG + "1.feedback  from DEL C ommand:{}  {}", url_ohne_Token(command.get_url()), response);
                                break;
                            case TYPE_COMMAND_ADD_Callback:
                                MainApplication.Logger.info(TAG + "2.feedback from ADD Command:{}  {}", url_ohne_Token(command.get_url()), response);
                                // The add answer is read as {"success": ...}; a null parse or a
                                // false success reports Callback NOK to every element.
                                NUKI_response nuki_response = new Gson().fromJson(response, NUKI_response.class); //lese response ein

                                String out = " Callback NOK !!!";
                                if (nuki_response != null)
                                    if (nuki_response.success)
                                        out = getResources().getString(R.string.Callback_OK);

                                send_Messeage_on_all_Info_Windows(out);
                                break;
                            case TYPE_COMMAND_GET_State:
                                MainApplication.Logger.info(TAG + "feedback from Get State Command:{}  {}", url_ohne_Token(command.get_url()), response);
                                // The list answer is an array of devices. Each one whose nukiId
                                // equals this set's parsed hex ID is posted as 1003 with the set's
                                // index, so the state is handled in the handler.
                                NUKI_List[] nuki_Liste = new Gson().fromJson(response, NUKI_List[].class); //lese response ein
                                if (nuki_Liste != null)
                                    for (NUKI_List liste : nuki_Liste) {
                                        if (liste.nukiId == command.nukiID) {
                                            handler.sendMessage(Message.obtain(null, 1003, command.id, 0, liste.lastKnownState));
                                        }
                                    }

                                break;
                            case TYPE_COMMAND_Action:
                                MainApplication.Logger.info(TAG + "feedback from Action Command:{}  {}", url_ohne_Token(command.get_url()), response);
                                break;
                        }
                        // After a success the next request waits 2 s for 1009, and the pending
                        // 1009 also keeps send_Request from sending earlier.
                        m_Commandos.remove(0);
                        if (!m_Commandos.isEmpty())
                            handler.sendEmptyMessageDelayed(1009, 2000);

                    }, error -> {
                // On error the head is dropped and the next request goes out at once, without the
                // 2 s pause.
                m_Request_laeuft = false;
                switch (command.type_command) {
                    case TYPE_COMMAND_DEL_Callback:
                        MainApplication.Logger.info(TAG + "feedback from DEL Command maybe(not callback with this id):{}    Error:{}", url_ohne_Token(command.get_url()), error.toString());
                        break;
                    case TYPE_COMMAND_ADD_Callback:
                        MainApplication.Logger.error(TAG + "ERROR from ADD Command:{}    Error:{}", url_ohne_Token(command.get_url()), error.toString());
                        send_Messeage_on_all_Info_Windows(" Callback NOK !!!");
                        break;
                    case TYPE_COMMAND_GET_State:
                        MainApplication.Logger.error(TAG + "ERROR from Get State Command:{}    Error:{}", url_ohne_Token(command.get_url()), error.toString());
                        break;
                    case TYPE_COMMAND_Action:
                        MainApplication.Logger.error(TAG + "ERROR from Action Command:{}    Error:{}", url_ohne_Token(command.get_url()), error.toString());
                        // Volley's authentication failure prints as its class name, which is
                        // logged as a likely wrong token.
                        if (error.toString().equals("com.android.volley.AuthFailureError")) {
                            MainApplication.Logger.error(TAG + "Wahscheinlich der falsche Token");
                        }
                        break;
                }
                if (!m_Commandos.isEmpty())
                    m_Commandos.remove(0);
                send_Request();
            });

            // 20 s timeout and zero retries, so a request that times out reaches the error
            // listener once and its command is dropped; the backoff multiplier has no effect
            // without retries.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    2));

            m_Request_laeuft = true;
            m_Queue.add(stringRequest);

        }
    }

    // URL für das Protokoll, der Token der Bridge wird ausgeblendet
    private String url_ohne_Token(URL url) {
        // E.g. "...list?token=xyz&id=0" is logged as "...list?token=***&id=0".
        return String.valueOf(url).replaceAll("token=[^&]*", "token=***");
    }

    /**
     * Sends the text to each element that has a parameter set, adding that set's hex Nuki ID on a
     * second line.
     */
    private void send_Messeage_on_all_Info_Windows(String out_Info) {
        for (int i = 0; i < m_ID.size(); i++) {
            if (m_Parameter.size() > i) {
                List<String> parameter = m_Parameter.get(i);
                if (parameter != null)
                    send_to_sytaVik_info(m_ID.get(i), out_Info + "\n" + "Smart Lock ID: " + parameter.get(INDEX_PARAMETER_Nuki_ID_hex));
            }

        }
    }

    /**
     * One bridge request. id is the parameter-set index, not sytaVik's element ID; nukiID is only
     * set for list requests and is 0 otherwise. A malformed URL string is logged and leaves url
     * null.
     */
    class Command {
        private final int id;
        private URL url;
        private final int type_command;
        private final long nukiID;

        URL get_url() {
            return url;
        }

        Command(String string_URL, int ID, int type_command, long nukiID) {
            try {
                this.url = new URL(string_URL);
            } catch (Exception e) {
                MainApplication.Logger.error(TAG + "bei new URL (command)     e:{}", String.valueOf(e));
            }
            this.id = ID;
            this.type_command = type_command;
            this.nukiID = nukiID;
        }
    }

    /**
     * Gson fills these fields from the list answer by name; other JSON keys are ignored, and a
     * missing key leaves the default value.
     */
    static class NUKI_List { //passend zur JSON Struktur für EINlesen
        long nukiId;
        Wert_Post lastKnownState;
    }

    /**
     * A missing success key leaves it false, which counts as a failed callback.
     */
    static class NUKI_response {
        boolean success;
    }

    /**
     * Connecting to sytaVik requests parameters at once, with the 1000 retries as backup if no
     * answer comes.
     */
    private class RemoteServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger_sytaVik = new Messenger(service);
            MainApplication.Logger.info(TAG + "Connected a sytaVik");
            sendGetParameter();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainApplication.Logger.info(TAG + "Servcie Disconnected");
            messenger_sytaVik = null;
            // Losing sytaVik ends this service.
            beende_Service();
        }
    }
}
