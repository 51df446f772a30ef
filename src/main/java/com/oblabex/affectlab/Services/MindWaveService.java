/*
 * Connects to an EEG headset over the default Bluetooth adapter, passes its readings to an
 * algorithm SDK and sends both the readings and the SDK's results to the rest of the app as local
 * broadcasts. onCreate registers one SDK listener per output and then calls connectReader. From
 * there the stream handler drives the flow: it starts the reader once connected, initializes and
 * starts the SDK once data flows, and reconnects on timeout or disconnect. The handler, the SDK
 * listeners and onDestroy all write the shared "state" preference. onDestroy sets the destroying
 * flag and nulls the reader so that the restart and reconnect paths stop.
 */
package com.oblabex.affectlab.Services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.obrozo.AlgoSdk.NskAlgoBCQType;
import com.obrozo.AlgoSdk.NskAlgoDataType;
import com.obrozo.AlgoSdk.NskAlgoSdk;
import com.obrozo.AlgoSdk.NskAlgoState;
import com.obrozo.AlgoSdk.NskAlgoType;
import com.obrozo.connection.EEGPower;
import com.obrozo.connection.TgStreamHandler;
import com.obrozo.connection.TgStreamReader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;

import org.json.JSONArray;

import utils.PrefsHelper;
import utils.SessionCleaner;

/**
 * Started service that reads the headset stream over the default Bluetooth adapter, feeds its
 * samples to the algorithm SDK and republishes readings and algorithm outputs as broadcasts
 * through LocalBroadcastManager. The current status text is also kept in the "state" preference.
 */
public class MindWaveService extends Service {

    /**
     * Adapter fetched once in onCreate; every reader built by connectReader is given it.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Current stream reader, replaced on each connectReader call. onDestroy sets it to null, which
     * the timeout and disconnect branches check so that they stop reconnecting.
     */
    private TgStreamReader streamReader;

    /**
     * Log tag taken from the class's simple name, used by every Log call here.
     */
    final String tag = MindWaveService.class.getSimpleName();

    /**
     * True only after NskAlgoInit returned 0. initAlgoSdk reads it to uninit the SDK before each
     * re-init, so the SDK is never initialized twice without an uninit in between.
     */
    private  boolean sdkInitialized = false;
    /**
     * Created in onCreate only when Bluetooth is on; the stream handler and the start/stop helpers
     * use it afterwards.
     */
    private NskAlgoSdk algoSdk;
    /**
     * Holds one block of raw samples. connectReader replaces it with a 512-slot array before any
     * reader exists, so the one-slot initial array is never filled by the handler.
     */
    private short[] eegBuffer = { 0 };
    /**
     * Next free slot in eegBuffer. It runs from 0 to 512 and goes back to 0 after each full block
     * is sent, and also on every reconnect.
     */
    private int bufferIndex = 0;
    /**
     * Latch read by the signal-quality listener: true after a level of 0 has been handled, false
     * after any non-zero level. This makes the level-0 status update and its extra broadcast
     * happen once per change rather than on every report.
     */
    private boolean poorSignal = false;
    /**
     * Last state number given by the SDK's state listener; -1 until the first callback. The
     * signal-quality listener reads it to choose the status text.
     */
    private int algoState = -1;
    /** Set by onDestroy, so the state listener does not restart the algorithms it stops. */
    private boolean destroying = false;

    /**
     * Receives the reader's callbacks. Readings are routed either into the SDK or straight out as
     * broadcasts, and connection states drive the start, SDK setup and reconnect sequence.
     */
    private TgStreamHandler streamHandler = new TgStreamHandler()
    {
        @Override
        public void onChecksumFail(byte[] payload, int length, int checksum)
        {

        }


        // Called once per parsed value. datatype picks the kind, data carries scalar values and
        // obj carries structured ones such as band powers.
        @Override
        public void onDataReceived(final int datatype, final int data, final Object obj)
        {
            // Each scalar is cast to short and wrapped in a one-element array with length 1,
            // because NskAlgoDataStream takes an array and a count. Types not listed fall to
            // default and are dropped.
            switch (datatype)
            {
                case 4: // attention
                    short attValue[] = { (short) data };
                    algoSdk.NskAlgoDataStream(NskAlgoDataType.NSK_ALGO_DATA_TYPE_ATT.value, attValue, 1);
                    break;
                case 5: // meditation
                    short medValue[] = { (short) data };
                    algoSdk.NskAlgoDataStream(NskAlgoDataType.NSK_ALGO_DATA_TYPE_MED.value, medValue, 1);
                    break;

                case 2: //Poor signal
                    short pqValue[] = { (short) data };
                    algoSdk.NskAlgoDataStream(NskAlgoDataType.NSK_ALGO_DATA_TYPE_PQ.value, pqValue, 1);
                    break;
                // Band powers skip the SDK and go out at once as one broadcast with eight int
                // extras. The middleGamma field is sent under the "tg_gamma_high" key.
                case 131: // EEG band powers
                    EEGPower power = (EEGPower) obj;
                    Intent abgdtIntent = new Intent("space.entropika.mindwavelive.rawdata.abgdt");
                    abgdtIntent.putExtra("tg_alpha_low", power.lowAlpha);
                    abgdtIntent.putExtra("tg_alpha_high", power.highAlpha);
                    abgdtIntent.putExtra("tg_beta_low", power.lowBeta);
                    abgdtIntent.putExtra("tg_beta_high", power.highBeta);
                    abgdtIntent.putExtra("tg_gamma_low", power.lowGamma);
                    abgdtIntent.putExtra("tg_gamma_high", power.middleGamma);
                    abgdtIntent.putExtra("tg_delta", power.delta);
                    abgdtIntent.putExtra("tg_theta", power.theta);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(abgdtIntent);
                    break;
                // Samples build up one per callback. Only when the 512th lands, for example at
                // index 511 with bufferIndex then becoming 512, is the whole block handed to the
                // SDK.
                case 128: // raw EEG sample, streamed in blocks of 512
                    eegBuffer[bufferIndex++] = (short)data;
                    if(bufferIndex == 512)
                    {
                        algoSdk.NskAlgoDataStream(NskAlgoDataType.NSK_ALGO_DATA_TYPE_EEG.value, eegBuffer, bufferIndex);
                        // Reset before the broadcast, so the next sample starts a new block even
                        // if the broadcast below throws.
                        bufferIndex = 0;
                        // Any exception while building or sending the raw-data broadcast is
                        // printed and swallowed, so the handler keeps receiving samples.
                        try {
                            JSONArray sendRaw = new JSONArray(Arrays.asList(eegBuffer));
                            Intent intent = new Intent("space.entropika.mindwavelive.rawdata");
                            intent.putExtra("raw_data", sendRaw.get(0).toString());
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    break;
                default:
                    break;
            }
        }

        // Reacts to reader connection states. Each state writes a status text to the "state"
        // preference and sends its own broadcast action, except WORKING and ERROR, which only act
        // or log.
        @Override
        public void onStatesChanged(int connectionStates)
        {
            Intent intent;
            Log.d(tag, "connectionState change to: " + connectionStates);
            switch (connectionStates) {
                case TgStreamReader.STATE_CONNECTING:
                    Log.d(tag, "Connecting..");
                    PrefsHelper.putString(getApplicationContext(), "state", "Connecting...");
                    intent = new Intent("space.entropika.mindwavelive.connecting");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                // The reader must be started once the link is up; only then does WORKING follow
                // and data begin to arrive.
                case TgStreamReader.STATE_CONNECTED:
                    streamReader.start();
                    Log.d(tag, "Connected");
                    PrefsHelper.putString(getApplicationContext(), "state", "Fetching Data...");
                    intent = new Intent("space.entropika.mindwavelive.fetching");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                // Runs on every entry into WORKING, including after each reconnect. initAlgoSdk
                // therefore uninits and re-inits the SDK each time before startAlgo.
                case TgStreamReader.STATE_WORKING:
                    Log.d(tag, "WOrking");
                    initAlgoSdk();
                    startAlgo();
                    break;
                // On a data timeout the current link is closed and a new reader is built by
                // connectReader. No broadcast is sent here; only the preference changes.
                case TgStreamReader.STATE_GET_DATA_TIME_OUT:
                    PrefsHelper.putString(getApplicationContext(), "state", "Disconnected");
                    Log.d(tag, "Get data time out!");
                    if(streamReader != null && streamReader.isBTConnected())
                    {
                        streamReader.stop();
                        streamReader.close();
                    }
                    System.gc();
                    // A null reader means onDestroy has run, so no reconnect is attempted after
                    // the service has been torn down.
                    if(streamReader == null)
                        return;
                    connectReader();
                    break;
                // If the status is already "Disconnected", for example after a timeout or a
                // disconnect, this returns so that the stopped broadcast is not sent twice for the
                // same loss.
                case TgStreamReader.STATE_STOPPED:
                    Log.d(tag, "STOPPED");
                    if(PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Disconnected"))
                        return;
                    PrefsHelper.putString(getApplicationContext(), "state", "Disconnected");
                    intent = new Intent("space.entropika.mindwavelive.stopped");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                case TgStreamReader.STATE_ERROR:
                    Log.d(tag, "Error");
                    break;
                // Failure is final: after the failed broadcast the service stops itself and
                // SessionCleaner.clean runs on the application context. There is no reconnect on
                // this path.
                case TgStreamReader.STATE_FAILED:
                    Log.d(tag, "FAILED!!");
                    PrefsHelper.putString(getApplicationContext(), "state", "Failed");
                    intent = new Intent("space.entropika.mindwavelive.failed");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    MindWaveService.this.stopSelf();
                    SessionCleaner.clean(getApplicationContext());
                    break;
                // Unlike a timeout, a disconnect also sends a broadcast before closing the link
                // and reconnecting. The same null check keeps it from reconnecting after
                // onDestroy.
                case TgStreamReader.STATE_DISCONNECTED:
                    Log.d(tag, "Disconnected");
                    PrefsHelper.putString(getApplicationContext(), "state", "Disconnected");
                    intent = new Intent("space.entropika.mindwavelive.disconnected");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    if(streamReader != null && streamReader.isBTConnected())
                    {
                        streamReader.stop();
                        streamReader.close();
                    }
                    System.gc();
                    if(streamReader == null)
                        return;
                    connectReader();
                    break;
            }
        }

        // Only logs the flag; nothing else reacts to a record failure.
        @Override
        public void onRecordFail(int flag)
        {
            Log.e(tag, "onRecordFail: " + flag);
        }
    };

    /**
     * Builds a fresh reader and starts connecting. Each call gets a new 512-sample buffer and
     * index 0, so a half-filled block from an earlier link is never mixed into the new stream. The
     * outcome arrives later through onStatesChanged.
     */
    private void connectReader()
    {
        eegBuffer = new short[512];
        bufferIndex = 0;
        streamReader = new TgStreamReader(bluetoothAdapter, streamHandler);
        // If the adapter already reports a link, it is stopped and closed first so that connect
        // starts from a clean state.
        if(streamReader.isBTConnected()) {

            // Prepare for connecting
            streamReader.stop();
            streamReader.close();

        }

        // Connect to device

        streamReader.connect();
    }

    /**
     * Builds the set of SDK algorithms, initializes the SDK with it and logs the SDK and
     * per-algorithm versions. It is called on each WORKING state, and must run before startAlgo.
     */
    private void initAlgoSdk() {
        // The type values are added into one int. The & tests further down read each type back out
        // of that sum as a flag.
        int algoTypes = 0;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_ET.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_YY.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_AP.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_ME.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_ME2.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_F.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_F2.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_ATT.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_MED.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_BLINK.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_CR.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_AL.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_CP.value;
        algoTypes += NskAlgoType.NSK_ALGO_TYPE_BP.value;

        // With no algorithm in the set the SDK is left alone. As written, the sum above is made
        // from fixed constants.
        if(0 == algoTypes) {
            Log.d(tag,"Please select at least one algorithm");
            return;
        }

        // The SDK is uninitialized before a re-init so that repeated WORKING states do not stack
        // initializations.
        if(sdkInitialized) {
            algoSdk.NskAlgoUninit();
            sdkInitialized = false;
        }

        // The SDK gets the app's private files directory as its working path. A result of 0 means
        // success; any other value leaves sdkInitialized false but is only logged.
        int res = algoSdk.NskAlgoInit(algoTypes, getFilesDir().getAbsolutePath(),
                "ObroZo_Release_To_GeneralFreeLicense_Use_Only_Nov 25 2016");
        if(res == 0) {
            sdkInitialized = true;

            Log.d(tag,"EEG Algo SDK has been initialized successfully");

        }
        Log.d(tag,"NSK_ALGO_Init() " + res);

        // The version text is only logged. Each block below appends a line for one selected
        // algorithm, so the log lists every type included in the sum.
        String ver = "SDK ver.: "+algoSdk.NskAlgoSdkVersion();

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_AP.value) != 0) {
            ver += "\nAP ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_AP.value);
        }
        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_ME.value) != 0) {
            ver += "\nME ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_ME.value);                }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_ME2.value) != 0) {
            ver += "\nME2 ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_ME2.value);
        }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_F.value) != 0) {
            ver += "\nF ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_F.value);
        }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_F2.value) != 0) {
            ver += "\nF2 ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_F2.value);
        }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_ATT.value) != 0) {
            ver += "\nATT ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_ATT.value);
        }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_MED.value) != 0) {
            ver += "\nMED ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_MED.value);
        }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_BLINK.value) != 0) {
            ver += "\nBlink ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_BLINK.value);
        }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_CR.value) != 0) {
            ver += "\nCreativity ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_CR.value);
        }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_AL.value) != 0) {
            ver += "\nAlertness ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_AL.value);
        }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_CP.value) != 0) {
            ver += "\nCognitive Preparedness ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_CP.value);
        }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_ET.value) != 0) {
            ver += "\neTensity ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_ET.value);
        }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_YY.value) != 0) {
            ver += "\nYinYang ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_YY.value);
        }

        if((algoTypes & NskAlgoType.NSK_ALGO_TYPE_BP.value) != 0) {
            ver += "\nEEG Bandpower ver.: " + algoSdk.NskAlgoAlgoVersion(NskAlgoType.NSK_ALGO_TYPE_BP.value);
        }

        Log.d(tag,ver);

    }


    /**
     * Starts the SDK with false as its only argument.
     */
    private void startAlgo()
    {
        // Run each time the SDK reports the working state, and again from the state listener after
        // a stop that onDestroy did not make.
        algoSdk.NskAlgoStart(false);
    }

    /**
     * Stops the SDK. The resulting STOP state reaches the state listener, which then checks the
     * destroying flag.
     */
    private void stopAlgo()
    {
        algoSdk.NskAlgoStop();
    }

    /**
     * Empty constructor; Android instantiates the service through it.
     */
    public MindWaveService() {
    }

    /**
     * Binding is not supported: any bindService call reaches this method and gets
     * UnsupportedOperationException, so the service is used only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Sets the status to "Connecting...", then, if Bluetooth is on, creates the SDK, registers all
     * its listeners and calls connectReader. Listeners are registered before connecting so that no
     * SDK callback is missed once data flows.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        PrefsHelper.putString(getApplicationContext(), "state", "Connecting...");
        try {

            // With no adapter or Bluetooth off, the else branch shows a toast and stops the
            // service without creating the SDK or a reader.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            {
                algoSdk = new NskAlgoSdk();
                // Signal level 0 is handled as good and any other level as poor. Example with
                // levels 2, 0, 0, 1: 2 sets "Poor Signal" and clears the latch; the first 0
                // updates the status and sends the signalquality broadcast, then sets the latch;
                // the second 0 skips that block; 1 sets "Poor Signal" again. Every level is still
                // sent in the sq broadcast.
                algoSdk.setOnSignalQualityListener(new NskAlgoSdk.OnSignalQualityListener() {
                    @Override
                    public void onSignalQuality(int level) {

                        if(level == 0) {
                            if(!poorSignal)
                            {
                                // The status text comes from the SDK state. Running maps to
                                // "Running"; paused maps to "Connected"; in any other state the
                                // text becomes "Connected" only if it currently reads "Poor
                                // Signal", so texts such as "Collecting Data..." stay in place.
                                if(algoState != NskAlgoState.NSK_ALGO_STATE_PAUSE.value) {
                                    if(algoState == NskAlgoState.NSK_ALGO_STATE_RUNNING.value)
                                        PrefsHelper.putString(getApplicationContext(), "state", "Running");
                                    else
                                        if(PrefsHelper.getString(getApplicationContext(), "state").contentEquals("Poor Signal"))
                                            PrefsHelper.putString(getApplicationContext(), "state", "Connected");
                                }
                                else
                                    PrefsHelper.putString(getApplicationContext(), "state", "Connected");
                                Intent signalQualitysqIntent = new Intent("space.entropika.mindwavelive.signalquality");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(signalQualitysqIntent);
                                poorSignal = true;
                            }
                        }
                        else
                        {
                            PrefsHelper.putString(getApplicationContext(), "state", "Poor Signal");
                            poorSignal = false;
                        }
                        Intent sqIntent = new Intent("space.entropika.mindwavelive.sq");
                        sqIntent.putExtra("sq", level);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(sqIntent);
                        System.out.println("SignalQuality:"+level);
                    }
                });

                // The ET, YY and AP indices arrive as floats and are cast to int before sending,
                // which drops the fraction, so 73.8 is sent as 73.
                algoSdk.setOnETAlgoIndexListener(new NskAlgoSdk.OnETAlgoIndexListener() {
                    @Override
                    public void onETAlgoIndex(float value) {
                        System.out.println("ET:"+value);
                        Intent etIndexIntent = new Intent("space.entropika.mindwavelive.et");
                        etIndexIntent.putExtra("value", (int)value);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(etIndexIntent);
                    }
                });

                algoSdk.setOnYYAlgoIndexListener(new NskAlgoSdk.OnYYAlgoIndexListener() {
                    @Override
                    public void onYYAlgoIndex(float value) {
                        Intent yyIndexIntent = new Intent("space.entropika.mindwavelive.yy");
                        yyIndexIntent.putExtra("value", (int)value);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(yyIndexIntent);
                    }
                });

                algoSdk.setOnAttAlgoIndexListener(new NskAlgoSdk.OnAttAlgoIndexListener() {
                    @Override
                    public void onAttAlgoIndex(int value) {

                        System.out.println("ATT:"+value);
                        Intent attIndexIntent = new Intent("space.entropika.mindwavelive.att");
                        attIndexIntent.putExtra("value", value);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(attIndexIntent);
                    }
                });

                algoSdk.setOnAPAlgoIndexListener(new NskAlgoSdk.OnAPAlgoIndexListener() {
                    @Override
                    public void onAPAlgoIndex(float value) {

                        Intent apIndexIntent = new Intent("space.entropika.mindwavelive.ap");
                        apIndexIntent.putExtra("value", (int)value);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(apIndexIntent);
                    }
                });

                // The ME, ME2 and F outputs keep their float values and send every component of a
                // reading together in one broadcast.
                algoSdk.setOnMEAlgoIndexListener(new NskAlgoSdk.OnMEAlgoIndexListener() {
                    @Override
                    public void onMEAlgoIndex(float me, float meDiff, float meMax, float meMin) {

                        Intent meIndexIntent = new Intent("space.entropika.mindwavelive.me");
                        meIndexIntent.putExtra("me", me);
                        meIndexIntent.putExtra("me_diff", meDiff);
                        meIndexIntent.putExtra("me_max", meMax);
                        meIndexIntent.putExtra("me_min", meMin);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(meIndexIntent);
                    }
                    });


                algoSdk.setOnME2AlgoIndexListener(new NskAlgoSdk.OnME2AlgoIndexListener() {
                    @Override
                    public void onME2AlgoIndex(float meLv, float mePs, float meCs) {
                        Intent me2IndexIntent = new Intent("space.entropika.mindwavelive.me2");
                        me2IndexIntent.putExtra("me2_total", meLv);
                        me2IndexIntent.putExtra("me2_rate", mePs);
                        me2IndexIntent.putExtra("me2_changing_rate", meCs);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(me2IndexIntent);
                    }
                });

                algoSdk.setOnFAlgoIndexListener(new NskAlgoSdk.OnFAlgoIndexListener() {
                    @Override
                    public void onFAlgoIndex(float f, float fDiff, float fMax, float fMin) {

                        Intent fIndexIntent = new Intent("space.entropika.mindwavelive.f");
                        fIndexIntent.putExtra("f", f);
                        fIndexIntent.putExtra("f_diff", fDiff);
                        fIndexIntent.putExtra("f_max", fMax);
                        fIndexIntent.putExtra("f_min", fMin);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(fIndexIntent);
                    }
                });


                // F2 sends an int and a float from a single callback under the f2_ keys.
                algoSdk.setOnF2AlgoIndexListener(new NskAlgoSdk.OnF2AlgoIndexListener() {
                    @Override
                    public void onF2AlgoIndex(int pl, float degree) {
                        Intent f2IndexIntent = new Intent("space.entropika.mindwavelive.f2");
                        f2IndexIntent.putExtra("f2_pl", pl);
                        f2IndexIntent.putExtra("f2_degree", degree);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(f2IndexIntent);
                    }
                });


                algoSdk.setOnMedAlgoIndexListener(new NskAlgoSdk.OnMedAlgoIndexListener() {
                    @Override
                    public void onMedAlgoIndex(int value) {

                        System.out.println("Med:"+value);
                        Intent medIndexIntent = new Intent("space.entropika.mindwavelive.med");
                        medIndexIntent.putExtra("value", value);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(medIndexIntent);


                    }
                });


                // Each blink detection sends its strength value as an int extra.
                algoSdk.setOnEyeBlinkDetectionListener(new NskAlgoSdk.OnEyeBlinkDetectionListener() {
                    @Override
                    public void onEyeBlinkDetect(int strength) {

                        Intent blinkIndexIntent = new Intent("space.entropika.mindwavelive.blink");
                        blinkIndexIntent.putExtra("value", strength);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(blinkIndexIntent);
                    }
                });


                // The CR, AL and CP listeners each send the level, the int value of the
                // NskAlgoBCQType and the stability flag under their own key prefix.
                algoSdk.setOnCRAlgoIndexListener(new NskAlgoSdk.OnCRAlgoIndexListener() {
                    @Override
                    public void onCRAlgoIndex(NskAlgoBCQType bcqtype, float crLevel, boolean isCRStable) {
                        Intent crIndexIntent = new Intent("space.entropika.mindwavelive.cr");
                        crIndexIntent.putExtra("cr", crLevel);
                        crIndexIntent.putExtra("cr_type", bcqtype.value);
                        crIndexIntent.putExtra("cr_bcq_valid", isCRStable);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(crIndexIntent);

                    }
                });


                algoSdk.setOnALAlgoIndexListener(new NskAlgoSdk.OnALAlgoIndexListener() {
                    @Override
                    public void onALAlgoIndex(NskAlgoBCQType bcqtype, float value, boolean isStable) {
                        Intent alIndexIntent = new Intent("space.entropika.mindwavelive.al");
                        alIndexIntent.putExtra("al_type", bcqtype.value);
                        alIndexIntent.putExtra("al", value);
                        alIndexIntent.putExtra("al_bcq_valid", isStable);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(alIndexIntent);

                    }
                });

                algoSdk.setOnCPAlgoIndexListener(new NskAlgoSdk.OnCPAlgoIndexListener() {
                    @Override
                    public void onCPAlgoIndex(NskAlgoBCQType bcqtype, float value, boolean isStable) {
                        Intent cpIndexIntent = new Intent("space.entropika.mindwavelive.cp");
                        cpIndexIntent.putExtra("cp_type", bcqtype.value);
                        cpIndexIntent.putExtra("cp", value);
                        cpIndexIntent.putExtra("cp_bcq_valid", isStable);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(cpIndexIntent);
                    }
                });

                // Five band values go in one broadcast. The delta value goes under the plain "bp"
                // key; the other bands use bp_ names.
                algoSdk.setOnBPAlgoIndexListener(new NskAlgoSdk.OnBPAlgoIndexListener() {
                    @Override
                    public void onBPAlgoIndex(float delta, float theta,
                                              float alpha, float beta, float gamma) {

                        Intent bpIndexIntent = new Intent("space.entropika.mindwavelive.bp");
                        bpIndexIntent.putExtra("bp", delta);
                        bpIndexIntent.putExtra("bp_theta", theta);
                        bpIndexIntent.putExtra("bp_alpha", alpha);
                        bpIndexIntent.putExtra("bp_beta", beta);
                        bpIndexIntent.putExtra("bp_gamma", gamma);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(bpIndexIntent);
                    }
                });




                // Records each SDK state in algoState for the signal-quality listener, then maps
                // running, baseline collection, stop and pause to a status text and a broadcast.
                // Any other state returns without sending anything.
                algoSdk.setOnStateChangeListener(new NskAlgoSdk.OnStateChangeListener() {
                    @Override
                    public void onStateChange(int reason, int state) {

                        algoState = state;
                        Intent intent;

                        // Only RUNNING, COLLECTING_BASELINE_DATA and PAUSE fall through to the
                        // shared send at the end; STOP sends its own broadcast and returns.
                        if(state == NskAlgoState.NSK_ALGO_STATE_RUNNING.value)
                        {
                            System.out.println("*****STATE*****:::RUNNING******");
                            PrefsHelper.putString(getApplicationContext(), "state","Running");
                            intent = new Intent("space.entropika.mindwavelive.running");
                        }
                        else if(state == NskAlgoState.NSK_ALGO_STATE_COLLECTING_BASELINE_DATA.value)
                        {
                            System.out.println("*****STATE*****:::NSK_ALGO_STATE_COLLECTING_BASELINE_DATA******");
                            PrefsHelper.putString(getApplicationContext(), "state","Collecting Data...");
                            intent = new Intent("space.entropika.mindwavelive.collectingdata");
                        }
                        else if(state == NskAlgoState.NSK_ALGO_STATE_STOP.value) {
                            System.out.println("*****STATE*****:::NSK_ALGO_STATE_STOP******");

                            PrefsHelper.putString(getApplicationContext(), "state","Stopped");
                            intent = new Intent("space.entropika.mindwavelive.stopped");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            // A stop made by onDestroy is not undone.
                            if(!destroying)
                                startAlgo();
                            return;
                        }
                        else if(state == NskAlgoState.NSK_ALGO_STATE_PAUSE.value)
                        {
                            System.out.println("*****STATE*****:::PAUSED******");
                            PrefsHelper.putString(getApplicationContext(), "state","Paused");
                            intent = new Intent("space.entropika.mindwavelive.paused");
                        }
                        else
                            return;
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                });

                // Runs only after every listener is set. The reader's callbacks then take over and
                // call initAlgoSdk and startAlgo on WORKING.
                connectReader();

            }else
            {
                Toast.makeText(this, "Please enable your Bluetooth and re-run this program !", Toast.LENGTH_LONG).show();
                stopSelf();
            }
        } catch (Exception e){
            e.printStackTrace();
            Log.i(tag, "error:" + e.getMessage());
            stopSelf();
        }
    }

    /**
     * Marks the service as destroying before stopping the SDK, so the STOP callback does not
     * restart it. It then closes any open link and nulls the reader, which blocks reconnects from
     * the timeout and disconnect branches, and sets the status to "Disconnected".
     */
    @Override
    public void onDestroy()
    {
        Log.i(tag, "*********  MindWave service onDestroy... ********");
        // This flag must be set before stopAlgo; if it were set after, a STOP state reported
        // during the stop could call startAlgo again.
        destroying = true;
        stopAlgo();
        if(streamReader != null && streamReader.isBTConnected())
        {
            Log.i(tag, "tgStreamReader stop and close");
            streamReader.stop();
            streamReader.close();
        }
        // Set to null even when the link was not connected, so every later reader callback sees
        // null and does not reconnect.
        streamReader = null;
        PrefsHelper.putString(getApplicationContext(), "state","Disconnected");
        super.onDestroy();
    }

    /**
     * START_NOT_STICKY means that if the system kills the process, the service is not recreated
     * until something starts it again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

}
