/*
 * Runs one biofeedback session screen. A reader controller (simulated, BLE or USB) delivers
 * decoded Bundles to onDataReceived2, and processDecodedSignals fans each frame out to beat
 * detection, the runtime host or sensor bridge, the local therapy engine, the training review, the
 * TCP stream in one-second batches, a local WebSocket server and the charts. USB sessions hold
 * frames in a start gate until the first one arrives; other modes start from onCreate. A baseline
 * countdown then launches the XR activity. Stop requests go through requestTrainingReview and
 * stopActivity, which save the report and tear down input, timers and network.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirono.bio2.R;
import com.prirono.bio2.audio.BackgroundAudioProofService;
import com.prirono.bio2.core.AppLanguageSelectionUi;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoReportQueue;
import com.prirono.bio2.core.PicoRestartCoordinator;
import com.prirono.bio2.core.PicoReviewAutoExit;
import com.prirono.bio2.core.PicoSensorFamily;
import com.prirono.bio2.core.PicoSessionOptions;
import com.prirono.bio2.core.PicoSystemNavigation;
import com.prirono.bio2.core.PicoTelemetrySession;
import com.prirono.bio2.core.PicoTrainingReviewSession;
import com.prirono.bio2.core.PicoUiCatalog;
import com.prirono.bio2.core.PicoUsbStartGate;
import com.prirono.bio2.core.WebViewJwPlayerAutoplay;
import com.prirono.bio2.greenhouse.BvpCalculator;
import com.prirono.bio2.greenhouse.bvpCalcResult;
import com.prirono.bio2.model.MessageType;
import com.prirono.bio2.model.ProtocolMessage;
import com.prirono.bio2.model.SessionEventType;
import com.prirono.bio2.network.LocalWebSocketServer;
import com.prirono.bio2.network.PicoMonitorClient;
import com.prirono.bio2.network.SocketAsyncTask;
import com.prirono.bio2.network.UploadDataExecutor;
import com.prirono.bio2.network.WebManager;
import com.prirono.bio2.renderer.sandbox.internal.DefaultRendererSandboxHost;
import com.prirono.bio2.renderer.sandbox.internal.RendererSandboxStateLogger;
import com.prirono.bio2.renderer.sandbox.service.RendererSandboxHost;
import com.prirono.bio2.renderer.sharedmodule.bridge.internal.CompositeUnityTransportPushIngressMirror;
import com.prirono.bio2.renderer.sharedmodule.bridge.internal.DefaultLocalAndroidUnityBridgeAdapter;
import com.prirono.bio2.renderer.sharedmodule.bridge.internal.UnityTransportPushIngressLogger;
import com.prirono.bio2.renderer.sharedmodule.bridge.internal.WebSocketUnityTransportPushIngress;
import com.prirono.bio2.renderer.sharedmodule.internal.DefaultUnityEnvelopeConsumer;
import com.prirono.bio2.renderer.sharedmodule.internal.DefaultUnityPlaceholderStateMapper;
import com.prirono.bio2.renderer.sharedmodule.internal.UnityPlaceholderStateLogger;
import com.prirono.bio2.renderer.sharedmodule.producer.internal.DefaultRendererTransportJsonProducer;
import com.prirono.bio2.renderer.sharedmodule.producer.internal.RendererTransportJsonLogger;
import com.prirono.bio2.renderer.sharedmodule.service.UnityEnvelopeConsumer;
import com.prirono.bio2.renderer.sharedmodule.transport.internal.DefaultRendererTransportJsonCodec;
import com.prirono.bio2.renderer.sharedmodule.transport.internal.JsonRoundTripEnvelopeFeed;
import com.prirono.bio2.runtime.internal.BufferedEventUploader;
import com.prirono.bio2.runtime.internal.DefaultPhysiologicalStateEngine;
import com.prirono.bio2.runtime.internal.DefaultRuntimeHost;
import com.prirono.bio2.runtime.internal.DefaultSafetyManagerRuntime;
import com.prirono.bio2.runtime.internal.DefaultSessionTimelineRecorder;
import com.prirono.bio2.runtime.internal.DefaultTherapeuticStateMachineRuntime;
import com.prirono.bio2.runtime.internal.FileBackedPendingEventStore;
import com.prirono.bio2.runtime.internal.FileBackedProtocolCache;
import com.prirono.bio2.runtime.internal.HttpOrchestrationClient;
import com.prirono.bio2.runtime.internal.LegacyDecodedSensorBridge;
import com.prirono.bio2.runtime.internal.QuestApiConfigFormatter;
import com.prirono.bio2.runtime.internal.QuestApiHealthChecker;
import com.prirono.bio2.runtime.internal.QuestApiProvisioningUi;
import com.prirono.bio2.runtime.internal.RuntimeEndpointConfig;
import com.prirono.bio2.runtime.internal.SessionEventUploadMapper;
import com.prirono.bio2.runtime.internal.SharedPrefsOrchestrationConfigProvider;
import com.prirono.bio2.runtime.livebridge.internal.WebSocketQuestLiveSignalRelay;
import com.prirono.bio2.runtime.livebridge.model.QuestLiveSignalSupplement;
import com.prirono.bio2.runtime.presentation.engine.internal.EngineCommandLogger;
import com.prirono.bio2.runtime.presentation.engine.internal.RendererTransportEnvelopeLogger;
import com.prirono.bio2.runtime.presentation.engine.placeholder.internal.DefaultPlaceholderRendererConsumer;
import com.prirono.bio2.runtime.presentation.engine.placeholder.internal.PlaceholderRendererMonitorPresenter;
import com.prirono.bio2.runtime.presentation.engine.placeholder.internal.PlaceholderRendererStateLogger;
import com.prirono.bio2.runtime.presentation.engine.placeholder.model.PlaceholderRendererMonitorViewModel;
import com.prirono.bio2.runtime.presentation.engine.placeholder.service.PlaceholderRendererMonitorSink;
import com.prirono.bio2.runtime.presentation.engine.sandbox.internal.DefaultSandboxPlaceholderRendererMapper;
import com.prirono.bio2.runtime.presentation.internal.DefaultPresentationConsumerHost;
import com.prirono.bio2.runtime.presentation.internal.DefaultRuntimePresentationAdapter;
import com.prirono.bio2.runtime.presentation.internal.RuntimePresentationLogger;
import com.prirono.bio2.runtime.presentation.service.PresentationConsumerHost;
import com.prirono.bio2.runtime.presentation.service.RuntimePresentationAdapter;
import com.prirono.bio2.runtime.presentation.xr.internal.SceneControlLogger;
import com.prirono.bio2.runtime.presentation.xr.internal.SerializedXrCommandLogger;
import com.prirono.bio2.runtime.presentation.xr.internal.XrCommandLogger;
import com.prirono.bio2.runtime.service.RuntimeHost;
import com.prirono.bio2.runtime.service.SensorBridge;
import com.prirono.bio2.therapy.model.ProtocolDefinition;
import com.prirono.bio2.therapy.model.SignalState;
import com.prirono.bio2.therapy.model.TherapyOutput;
import com.prirono.bio2.therapy.protocol.ProtocolRepository;
import com.prirono.bio2.therapy.session.TherapySessionEngine;
import com.prirono.bio2.therapy.world.WorldState;
import com.prirono.bio2.therapy.world.WorldStateMapper;
import com.prirono.bio2.usb.BfaDeviceController;
import com.prirono.bio2.usb.BleDeviceController;
import com.prirono.bio2.usb.SimulatedDeviceController;
import com.prirono.bio2.utils.DialogUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to three sources at once: the device controller's callbacks (attach, detach, connect,
 * permission, data, no data), the sensor checkboxes' toggles, and the return from system
 * navigation that lets a deferred XR launch go ahead.
 */
public class BioFeedbackActivity extends Activity implements
        BfaDeviceController.ConnectionListener,
        CompoundButton.OnCheckedChangeListener,
        PicoSystemNavigation.OnReturn {
    /**
     * Action and class name that createEmbeddedUnityXrIntent puts on the launch intent, so the XR
     * activity inside this package is addressed explicitly.
     */
    private static final String UNITY_XR_PROOF_ACTION = "com.prirono.bio2.action.UNITY_XR";
    private static final String UNITY_XR_PROOF_ACTIVITY = "com.prirono.bio2.activities.QuasaVexActivity";
    /**
     * Package-scoped broadcasts exchanged with the XR activity: this screen sends
     * FORCE_CLOSE_UNITY when it shuts down and TRAINING_REVIEW when a review is requested while XR
     * is in front, and its receiver listens for FREEZE_REVIEW and VR_FULL_EXIT.
     */
    public static final String ACTION_FORCE_CLOSE_UNITY = "com.prirono.bio2.action.FORCE_CLOSE_UNITY";
    public static final String ACTION_FREEZE_REVIEW = "com.prirono.bio2.action.FREEZE_REVIEW";
    public static final String ACTION_TRAINING_REVIEW = "com.prirono.bio2.action.TRAINING_REVIEW";
    public static final String ACTION_VR_FULL_EXIT = "com.prirono.bio2.action.VR_FULL_EXIT";
    /**
     * Request code passed when the video menu item opens the GreenHouse screen.
     */
    private static final int LR_GREENHOUSE_ACTIVITY = 8245;

    /**
     * Target counts for compressData on one 60-sample batch: a count of 10 averages chunks of 6
     * samples, the temperature count of 5 averages chunks of 12. A count that does not divide
     * ONE_SEC_DATA_LEN leaves trailing samples out of the averages.
     */
    private final int RESP2_VALUES_PER_SECOND_COUNT = 10;
    private final int GSR_VALUES_PER_SECOND_COUNT = 10;
    private final int RESP_VALUES_PER_SECOND_COUNT = 10;
    private final int TEMP_VALUES_PER_SECOND_COUNT = 5;
    private final int BPHEG_VALUES_PER_SECOND_COUNT = 10;
    private final int PRESSURE_VALUES_PER_SECOND_COUNT = 10;
    /**
     * Size of one batch: _posInData runs from 0 up to this value, and reaching it triggers
     * compression and the TCP send in updateGraph2.
     */
    private final int ONE_SEC_DATA_LEN = 60;
    private final int NO_FINGER_NOISE_LEVEL = 2;
    /**
     * Session time in TCP messages is m_lastTimeStamp minus m_startedTime; both start equal, and
     * m_lastTimeStamp moves to the frame's own timestamp each time a batch fills.
     */
    private long m_lastTimeStamp;
    private long m_startedTime;
    /**
     * Whichever reader controller startUsbController picked; retryUsbInput and onDetached may
     * replace it, so callers read the field each time instead of keeping a copy.
     */
    private BfaDeviceController m_deviceController;
    private UploadDataExecutor uploadExecutor;
    boolean url_was_opened=false;

    /**
     * One GraphView line series per sensor channel; each is redrawn by its matching GraphElement
     * and added to or removed from graphView by its checkbox.
     */
    private GraphView graphView;
    private GraphViewSeries bvpGraphViewSeries;
    private GraphViewSeries gsrGraphViewSeries;
    private GraphViewSeries respGraphViewSeries;
    private GraphViewSeries resp2GraphViewSeries;
    private GraphViewSeries bphegGraphViewSeries;
    private GraphViewSeries pressureGraphViewSeries;
    private GraphViewSeries pressure2GraphViewSeries;
    private GraphViewSeries pressure3GraphViewSeries;
    private GraphViewSeries tempGraphViewSeries;
    private GraphViewSeries resGraphViewSeries;
    private GraphViewSeries res2GraphViewSeries;

    /**
     * Per-channel sample history and redraw logic; the second constructor argument is the fixed
     * vertical offset that keeps lines from sitting exactly on top of each other.
     */
    private GraphElement bvpLineElement;
    private GraphElement respLineElement;
    private GraphElement resp2LineElement;
    private GraphElement bphegLineElement;
    private GraphElement pressureLineElement;
    private GraphElement pressure2LineElement;
    private GraphElement pressure3LineElement;
    private GraphElement resLineElement;
    private GraphElement res2LineElement;
    private GraphElement gsrLineElement;
    private GraphElement tempLineElement;

    /**
     * Channel toggles; hrvCheck controls the separate LineChart rather than a GraphView series.
     */
    private CheckBox bvpCheck;
    private CheckBox gsrCheck;
    private CheckBox respCheck;
    private CheckBox resp2Check;
    private CheckBox bphegCheck;
    private CheckBox pressureCheck;
    private CheckBox pressure2Check;
    private CheckBox pressure3Check;
    private CheckBox resCheck;
    private CheckBox res2Check;
    private CheckBox tempCheck;
    private CheckBox hrvCheck;

    /**
     * Editable viewport width in samples, applied by changeSampleBtn and rewritten by
     * checkSampleChange when the user zooms the graph.
     */
    private EditText et_MaxSampleNumInView;

    private Button changeSampleBtn;
    private Button stopButton;
    private Button vrButton;
    private Button xrTestButton;
    private Button immersiveBackButton;
    private Button immersiveExitButton;
    private TextView demoModeLabel;
    /**
     * Created on the UI thread in onCreate, so the runnables posted to it (demo blink, first-data
     * timeout, signal watchdog) run on the main thread.
     */
    private Handler handler;
    /**
     * Holds the session-deadline callback built in beginTherapyRuntime.
     */
    private Runnable runnable;
    private Runnable demoBlinkRunnable;

    /**
     * Drives the calibration countdown on the main looper, separate from handler, so
     * removeCallbacksAndMessages(null) on it drops only countdown ticks and leaves the other
     * runnables alone.
     */
    private final Handler calibrationHandler = new Handler(Looper.getMainLooper());
    private final Runnable calibrationTick = new Runnable() {
        @Override
        public void run() {
            // Stops silently when the screen is hidden, the countdown has ended or the session is
            // exiting; onResume posts the tick again when the screen returns.
            if (!chartsVisible || isFinishing() || calibrationComplete || m_exitInProgress) return;
            // Ceiling division of the remaining milliseconds: 2500 ms left shows 3, 400 ms shows
            // 1, and 0 or a remainder down to -999 gives 0; Math.max keeps larger overshoots from
            // printing a negative count.
            long secondsLeft = Math.max(0, (calibrationDeadline - SystemClock.elapsedRealtime() + 999L) / 1000L);
            calibrationNotice.setText(getString(R.string.pico_calibration_wait) + "\n" + secondsLeft);
            // At zero the countdown hides itself, enables the VR button for later manual starts
            // and launches the XR activity at once.
            if (secondsLeft == 0) {
                calibrationComplete = true;
                calibrationNotice.setVisibility(View.GONE);
                findViewById(R.id.vrBtn).setEnabled(true);
                launchUnityXrEnvironment();
                return;
            }
            // Waits a full second, or only the time still left when that is less, and at least 1
            // ms: with 2500 ms left the next tick comes after 1000 ms, with 400 ms left after 400
            // ms, landing on the deadline.
            calibrationHandler.postDelayed(this, Math.min(1000L, Math.max(1L, calibrationDeadline - SystemClock.elapsedRealtime())));
        }
    };
    /**
     * Fires once per second from beginTherapyRuntime to advance m_count and the on-screen clocks.
     */
    private Timer m_SessionClockTimer = null;
    /**
     * Fixed Y bounds of graphView; GraphElement scales each line into 0..1700 and adds an offset
     * of at most 110, so every line stays below this top.
     */
    private final int MAX_Y_RANGE = 2000;
    private final int MIN_Y_RANGE = 0;
    private final int MIN_SAMPLE_IN_VIEW = 100;
    private final int MAX_SAMPLE_IN_VIEW = 2000;

    /**
     * Visible width of the GraphView in samples; samples_in_hrv is kept at one thirtieth of it, so
     * 300 gives 10 HRV points.
     */
    private int samples_in_bvp = 300;
    private int samples_in_hrv = 30;

    /**
     * Deadline timer and its SystemClock.elapsedRealtime value; the value stays 0 until
     * beginTherapyRuntime runs, which keeps the maxTimeReached checks false before then.
     */
    private Timer sessionDeadlineTimer;
    private long sessionDeadlineElapsedMs;

    /**
     * Local WebSocket endpoint started in onCreate and stopped in stopActivity and onDestroy;
     * every processed frame is published to it, and the live-signal relay and push ingress objects
     * write through it.
     */
    private final LocalWebSocketServer m_localWebSocketServer = new LocalWebSocketServer();
    private boolean m_usbReconnectInProgress = false;
    /**
     * Background looper used only in USB mode: frames released by usbStartGate are posted here, so
     * processDecodedSignals handles them off the UI thread, one at a time in posting order.
     */
    private Handler usbSignalHandler;
    private HandlerThread usbSignalThread;
    /**
     * Posted by onConnected; if the first frame has not started the session within
     * SIGNAL_TIMEOUT_MS, the status switches to the retry prompt and the retry button appears.
     */
    private final Runnable usbDataTimeout = () -> {
        if (this.usbWaiting) showUsbStatus(R.string.pico_usb_retry);
    };
    /**
     * Buffers early USB frames and decides when the session may start; every access sits inside
     * synchronized(usbStartGate) because offers come from the data callback while ready() and
     * close() are called from the UI thread.
     */
    private final PicoUsbStartGate<Bundle> usbStartGate = new PicoUsbStartGate<>();
    /**
     * Six-byte chip id taken from the first USB frame that carries a serial; in USB mode
     * report_reader_sn waits for usbIdentityKnown before reading it.
     */
    private byte[] usbSensorChip = new byte[6];

    /**
     * Receives device lifecycle events and every decoded bundle that does not go straight to the
     * runtime host; the same instance is handed to DefaultRuntimeHost and exposed through
     * getRuntimeSensorBridge.
     */
    private final LegacyDecodedSensorBridge m_runtimeSensorBridge = new LegacyDecodedSensorBridge();
    /**
     * Collects per-frame sensor observations from observeSensorFamily; reset when the device
     * detaches, reports no data or the activity is destroyed.
     */
    private final PicoSensorFamily sensorFamily = new PicoSensorFamily();
    /**
     * Timed exit after the training summary: its callback requests a restart with a fixed reason
     * and finishes the whole task on the UI thread. It is started when the review dialog shows,
     * finished early by the Done button and closed in onDestroy.
     */
    private final PicoReviewAutoExit reviewAutoExit =
            new PicoReviewAutoExit(() -> {
                PicoRestartCoordinator.request(this, "training_summary_completed");
                runOnUiThread(this::finishAffinity);
            });
    /**
     * Presentation consumers and loggers live as long as the activity; attachRuntimeOutputConsumer
     * registers these same instances with each new presentation host, and
     * detachRuntimeOutputConsumer removes them again.
     */
    private final RuntimePresentationAdapter m_runtimePresentationAdapter = new DefaultRuntimePresentationAdapter();
    private final RuntimePresentationLogger m_runtimePresentationLogger = new RuntimePresentationLogger();
    private final XrCommandLogger m_xrCommandLogger = new XrCommandLogger();
    private final SerializedXrCommandLogger m_serializedXrCommandLogger = new SerializedXrCommandLogger();
    private final SceneControlLogger m_sceneControlLogger = new SceneControlLogger();
    private final EngineCommandLogger m_engineCommandLogger = new EngineCommandLogger();
    private final RendererTransportEnvelopeLogger m_rendererTransportEnvelopeLogger = new RendererTransportEnvelopeLogger();
    private final DefaultPlaceholderRendererConsumer m_placeholderRendererConsumer = new DefaultPlaceholderRendererConsumer();
    private final PlaceholderRendererStateLogger m_placeholderRendererStateLogger = new PlaceholderRendererStateLogger(m_placeholderRendererConsumer);
    /**
     * Built in onCreate rather than here because its sink writes into m_RendererMonitor, which
     * exists only after setContentView.
     */
    private PlaceholderRendererMonitorPresenter m_placeholderRendererMonitorPresenter;
    private final RendererSandboxStateLogger m_rendererSandboxStateLogger = new RendererSandboxStateLogger();
    private final UnityPlaceholderStateLogger m_unityPlaceholderStateLogger = new UnityPlaceholderStateLogger();
    private final RendererTransportJsonLogger m_rendererTransportJsonLogger = new RendererTransportJsonLogger();
    private final UnityTransportPushIngressLogger m_unityTransportPushIngressLogger = new UnityTransportPushIngressLogger();
    private final QuestApiHealthChecker m_questApiHealthChecker = new QuestApiHealthChecker();

    /**
     * Null unless activateRuntimeHost succeeded. Lifecycle calls into the host (initialize,
     * startSession, pause, resume, stopSession, shutdown) go through the single-thread executor,
     * so they run one after another in submission order, while onSensorSample is called directly
     * from the frame thread.
     */
    private RuntimeHost m_runtimeHost;
    private final ExecutorService m_runtimeHostExecutor = Executors.newSingleThreadExecutor();
    private PresentationConsumerHost m_presentationConsumerHost;
    private RendererSandboxHost m_rendererSandboxHost;
    private UnityEnvelopeConsumer m_unityEnvelopeConsumer;
    private DefaultRendererTransportJsonProducer m_rendererTransportJsonProducer;
    private DefaultLocalAndroidUnityBridgeAdapter m_localAndroidUnityBridgeAdapter;
    private WebSocketUnityTransportPushIngress m_webSocketUnityTransportPushIngress;
    /**
     * Latest per-frame values for the live-signal relay; written by processDecodedSignals on the
     * frame thread and read on the UI thread by flushLiveSignalRelayForUnityLaunch, hence
     * volatile.
     */
    private volatile QuestLiveSignalSupplement m_liveSignalSupplement;
    /**
     * Created by attachRuntimeOutputConsumer or lazily before an XR launch; processDecodedSignals
     * feeds it only while it exists.
     */
    private WebSocketQuestLiveSignalRelay m_webSocketQuestLiveSignalRelay;

    /**
     * Local therapy pipeline: each frame becomes a SignalState, the engine turns it into a
     * TherapyOutput, and the mapper turns that into the calm, harmony, tension and warmth levels
     * shown on screen.
     */
    private WorldStateMapper m_worldStateMapper;
    private ProtocolDefinition m_protocolDefinition;
    private TherapySessionEngine m_therapySessionEngine;

    // One second of samples, sent to the TCP server when full
    private short  [] _rawBvp = new short[ONE_SEC_DATA_LEN];
    private short  [] _bvp = new short[ONE_SEC_DATA_LEN];
    private int    [] _gsr = new int[ONE_SEC_DATA_LEN];
    private int    [] _resp = new int[ONE_SEC_DATA_LEN];
    private int    [] _resp2 = new int[ONE_SEC_DATA_LEN];
    private int    [] _bpheg = new int[ONE_SEC_DATA_LEN];
    private int    [] _pressure = new int[ONE_SEC_DATA_LEN];
    private int    [] _pressure2 = new int[ONE_SEC_DATA_LEN];
    private int    [] _pressure3 = new int[ONE_SEC_DATA_LEN];
    private int    [] _co2 = new int[ONE_SEC_DATA_LEN];
    private int    [] _res = new int[ONE_SEC_DATA_LEN];
    private int    [] _res2 = new int[ONE_SEC_DATA_LEN];
    private int    [] _temp = new int[ONE_SEC_DATA_LEN];
    /**
     * Shared write index into all batch arrays above; processRawBvp writes the BVP arrays at this
     * index before updateGraph2 fills the others and increments it.
     */
    private int    _posInData = 0;

    /**
     * Ring of recent raw BVP values for processRawBvp's adaptive scaling; the ring wraps at 180,
     * so indices from 180 upward are never written.
     */
    private int [] _dynRangeValues = new int[301];
    /**
     * _dynRangeReady becomes true at the first wrap and stays true, switching the min/max window
     * from the partial fill to all 180 values.
     */
    private int _dynRabgePos;
    private boolean _dynRangeReady;
    /**
     * When true, processRawBvp returns early on a flat window (maximum minus minimum under 2), so
     * neither the adaptation nor the _rawBvp and _bvp stores happen for that sample.
     */
    private  boolean server=true;
    /**
     * Baseline subtracted from raw BVP and the divider applied after it; processRawBvp nudges both
     * toward the current window's range.
     */
    private int _dynamicSubstructor;
    private int _dynamicOldRawBVP;
    private int _dynamicOldBVP;
    private float _dynamicDivider;

    /**
     * Content WebView from the layout; stopActivity blanks it, and the back key hides it before
     * falling through to the review.
     */
    WebView webView;
    private LineChart hrvChartView;
    private LinearLayout graphLayoutBVP;
    private LinearLayout sensorToggleRow;
    private LinearLayout controlRow;
    private LinearLayout rootSessionLayout;
    private LinearLayout sanctuaryCard;
    private LinearLayout immersiveSanctuaryLayout;
    /**
     * Transparent WebView hosting the bundled immersive scene page; m_immersiveSceneLoaded turns
     * true when a page load in it finishes.
     */
    WebView m_ImmersiveSceneWebView;
    private boolean m_immersiveSceneLoaded = false;
    TextView m_SessionCounter;
    TextView m_ProtocolName;
    TextView m_PhaseName;
    TextView m_Guidance;
    TextView m_WorldState;
    TextView m_RendererMonitor;
    TextView m_SanctuaryMood;
    TextView m_SanctuaryBalance;
    View m_SanctuaryOrb;
    TextView m_ImmersiveTitle;
    TextView m_ImmersivePhase;
    TextView m_ImmersiveTimer;
    TextView m_ImmersiveGuidance;
    TextView m_ImmersiveMood;
    TextView m_ImmersiveBalance;
    View m_ImmersiveHalo;
    View m_ImmersiveHorizon;
    View m_ImmersiveOrbLarge;
    /**
     * Seconds since the session clock started, advanced by m_SessionClockTimer.
     * processDecodedSignals reads it modulo 3 and 5, so the status refresh and the log line run
     * for every frame that arrives during those seconds, not once per second.
     */
    private int m_count = 0;
    /**
     * m_isImmersiveMode hides the charts and suppresses chart posting; m_unityXrActive is true
     * while the XR activity is expected in front and makes onPause leave the runtime host running.
     */
    private boolean m_isImmersiveMode = false;
    private boolean m_unityXrActive = false;
    /**
     * Set by stopActivity and not cleared again; callbacks, status updates, restores and frame
     * processing return early once it is set.
     */
    private boolean m_exitInProgress = false;
    /**
     * usbMode is true when neither simulating nor using the BLE reader; usbIdentityKnown and
     * usbSensorSerial come from the first USB frame carrying bfa_sensor_serial.
     */
    private boolean usbMode = false, usbIdentityKnown = false;
    private int usbSensorSerial;
    /**
     * Set when the XR launch was skipped because system navigation had the user away;
     * onSystemNavigationReturned consumes it.
     */
    private boolean vrDeferredForSystem;
    private TextView calibrationNotice;
    private Button usbRetryButton;
    /**
     * SystemClock.elapsedRealtime at which the baseline ends; 0 means not set yet, which onResume
     * and beginTherapyRuntime both test before computing one.
     */
    private long calibrationDeadline;
    /**
     * Patient, session and token copied at session start so the saved report belongs to the
     * session that started, even if the shared values change later.
     */
    private String reviewNativeToken;
    private int reviewPatient;
    private int reviewSession;
    /**
     * Becomes true when the countdown reaches zero; onStartTraining ignores the VR button until
     * then.
     */
    private boolean calibrationComplete;

    /**
     * Must run after calibrationDeadline is set, because the telemetry session is started with it;
     * both callers set the deadline first.
     */
    private void captureReviewIdentity() {
        reviewPatient = G.g_UsrNum;
        reviewSession = G.session_number;
        reviewNativeToken = G.picoNativeToken;
        PicoTelemetrySession.begin(
                this,
                reviewPatient,
                reviewSession,
                reviewNativeToken,
                calibrationDeadline,
                G.simulating);
    }

    /**
     * Clears earlier review state, then inserts the countdown text at index 0 of the root layout
     * and a hidden retry button at index 1, above the existing content, and keeps the VR button
     * disabled until calibrationTick enables it.
     */
    private void configureCalibrationScreen() {
        PicoTrainingReviewSession.clear();
        LinearLayout root = findViewById(R.id.rootSessionLayout);
        calibrationNotice = new TextView(this);
        calibrationNotice.setTextSize(32);
        calibrationNotice.setTextColor(Color.WHITE);
        calibrationNotice.setBackgroundColor(0xFF16324B);
        calibrationNotice.setGravity(Gravity.CENTER);
        calibrationNotice.setPadding(16, 12, 16, 12);
        root.addView(calibrationNotice, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        usbRetryButton = new Button(this);
        usbRetryButton.setText(R.string.pico_usb_retry_action);
        usbRetryButton.setTextColor(Color.WHITE);
        usbRetryButton.setBackgroundTintList(ColorStateList.valueOf(0xFF147D92));
        usbRetryButton.setVisibility(View.GONE);
        usbRetryButton.setOnClickListener(v -> retryUsbInput());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(usbRetryButton, 1, buttonParams);
        findViewById(R.id.vrBtn).setEnabled(false);
        hideLegacyChartMessages();
    }

    /**
     * Hides views not used on this screen; each lookup is null-checked, so a layout without one of
     * these ids is skipped. Runs from configureCalibrationScreen and again on every resume.
     */
    private void hideLegacyChartMessages() {
        for (int id : new int[]{
                R.id.sanctuaryCard,
                R.id.therapyStatusLayout,
                R.id.xrTestRow,
                R.id.tvXMax,
                R.id.sampleCount,
                R.id.btnChangeSample,
                R.id.sessionTimer}) {
            View view = findViewById(id);
            if (view != null) view.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps the base context so resources resolve in the app-selected language before any view
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppLocaleManager.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lr_bio_feedback, menu);
        return true;
    }

    /**
     * Video opens the GreenHouse screen, reusing an existing instance through SINGLE_TOP and
     * CLEAR_TOP; the other two items open dialogs, and unknown items fall back to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_video:
                Intent i = new Intent();
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setClass(this, GreenHouseActivity.class);
                startActivityForResult(i,LR_GREENHOUSE_ACTIVITY);
                break;
            case R.id.menu_quest_api:
                showQuestApiProvisioningDialog();
                break;
            case R.id.menu_language:
                AppLanguageSelectionUi.showLanguageDialog(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the whole screen, then either waits for the first USB frame or starts the session at
     * once; beginTherapyRuntime therefore runs here for simulated and BLE sessions and later for
     * USB ones.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared so no media URL from an earlier session is visible until
        // requestSessionMediaConfiguration stores this session's one.
        G.g_vr_url = "";
        setContentView(R.layout.usb_controller_activity);
        registerVrFullExitReceiver();

        // Both timestamps equal, so session-relative time starts at 0; USB sessions reset them
        // again at the first frame.
        m_startedTime = m_lastTimeStamp = new Date().getTime();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bvpCheck = (CheckBox) findViewById(R.id.bvp);
        respCheck = (CheckBox) findViewById(R.id.resp);
        gsrCheck = (CheckBox) findViewById(R.id.gsr);
        resp2Check = (CheckBox) findViewById(R.id.resp2);
        bphegCheck = (CheckBox) findViewById(R.id.bpheg);
        pressureCheck = (CheckBox) findViewById(R.id.pressure);
        pressure2Check = (CheckBox) findViewById(R.id.pressure2);
        pressure3Check = (CheckBox) findViewById(R.id.pressure3);
        resCheck = (CheckBox) findViewById(R.id.res);
        res2Check = (CheckBox) findViewById(R.id.res2);
        tempCheck = (CheckBox) findViewById(R.id.temp);
        hrvCheck = (CheckBox) findViewById(R.id.hrv);

        sensorToggleRow = (LinearLayout) findViewById(R.id.sensorToggleRow);
        controlRow = (LinearLayout) findViewById(R.id.controlRow);
        graphLayoutBVP = (LinearLayout) findViewById(R.id.graphLayoutBVP);
        rootSessionLayout = (LinearLayout) findViewById(R.id.rootSessionLayout);
        sanctuaryCard = (LinearLayout) findViewById(R.id.sanctuaryCard);
        immersiveSanctuaryLayout = (LinearLayout) findViewById(R.id.immersiveSanctuaryLayout);
        stopButton = (Button) findViewById(R.id.exitBtn);
        vrButton = (Button) findViewById(R.id.vrBtn);
        xrTestButton = (Button) findViewById(R.id.btnXrTest);
        immersiveBackButton = (Button) findViewById(R.id.btnImmersiveBack);
        immersiveExitButton = (Button) findViewById(R.id.btnImmersiveExit);
        changeSampleBtn = (Button) findViewById(R.id.btnChangeSample);
        m_ProtocolName = (TextView) findViewById(R.id.tvProtocolName);
        m_PhaseName = (TextView) findViewById(R.id.tvPhaseName);
        m_Guidance = (TextView) findViewById(R.id.tvGuidance);
        m_WorldState = (TextView) findViewById(R.id.tvWorldState);
        m_RendererMonitor = (TextView) findViewById(R.id.tvRendererMonitor);
        m_SanctuaryMood = (TextView) findViewById(R.id.tvSanctuaryMood);
        m_SanctuaryBalance = (TextView) findViewById(R.id.tvSanctuaryBalance);
        m_SanctuaryOrb = findViewById(R.id.sanctuaryOrb);
        m_ImmersiveTitle = (TextView) findViewById(R.id.tvImmersiveTitle);
        m_ImmersivePhase = (TextView) findViewById(R.id.tvImmersivePhase);
        m_ImmersiveTimer = (TextView) findViewById(R.id.tvImmersiveTimer);
        m_ImmersiveGuidance = (TextView) findViewById(R.id.tvImmersiveGuidance);
        m_ImmersiveMood = (TextView) findViewById(R.id.tvImmersiveMood);
        m_ImmersiveBalance = (TextView) findViewById(R.id.tvImmersiveBalance);
        m_ImmersiveHalo = findViewById(R.id.immersiveHalo);
        m_ImmersiveHorizon = findViewById(R.id.immersiveHorizon);
        m_ImmersiveOrbLarge = findViewById(R.id.immersiveOrbLarge);
        m_ImmersiveSceneWebView = (WebView) findViewById(R.id.immersiveSceneWebView);
        m_placeholderRendererMonitorPresenter = new PlaceholderRendererMonitorPresenter(
                m_placeholderRendererConsumer,
                new PlaceholderRendererMonitorSink() {
                    @Override
                    public void render(final PlaceholderRendererMonitorViewModel viewModel) {
                        // render may be called from any thread, so the view update is posted to
                        // the UI thread; a missing view or view model is ignored.
                        if (m_RendererMonitor == null || viewModel == null) {
                            return;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_RendererMonitor.setVisibility(viewModel.isVisible() ? View.VISIBLE : View.GONE);
                                m_RendererMonitor.setText(viewModel.getDisplayText());
                            }
                        });
                    }
                }
        );
        et_MaxSampleNumInView = (EditText) findViewById(R.id.sampleCount);

        et_MaxSampleNumInView.setText(String.valueOf(samples_in_bvp));

        // Optional labels for the middle and right buttons override the layout text only when
        // non-empty.
        if (!TextUtils.isEmpty(G.g_secondPageMiddleButtonText)) {
            vrButton.setText(G.g_secondPageMiddleButtonText);
        }
        if (!TextUtils.isEmpty(G.g_secondPageRightButtonText)) {
            stopButton.setText(G.g_secondPageRightButtonText);
        }

        bvpCheck.setOnCheckedChangeListener(this);
        gsrCheck.setOnCheckedChangeListener(this);
        respCheck.setOnCheckedChangeListener(this);
        resp2Check.setOnCheckedChangeListener(this);
        bphegCheck.setOnCheckedChangeListener(this);
        pressureCheck.setOnCheckedChangeListener(this);
        pressure2Check.setOnCheckedChangeListener(this);
        pressure3Check.setOnCheckedChangeListener(this);
        resCheck.setOnCheckedChangeListener(this);
        res2Check.setOnCheckedChangeListener(this);
        tempCheck.setOnCheckedChangeListener(this);
        hrvCheck.setOnCheckedChangeListener(this);
        // Checking hrv after its listener is attached runs the hrv branch of onCheckedChanged,
        // which sets m_bShowHrvChart; hrvChartView is still null here because initBvpGraph runs
        // below, which is why that branch tests it for null.
        hrvCheck.setChecked(true);


        // Starting state of processRawBvp's adaptive scaler: with baseline 1400 and divider 10, a
        // raw 1900 first displays as (1900 - 1400) / 10 = 50.
        _dynRabgePos = 0;
        _dynRangeReady = false;
        _dynamicSubstructor = 1400; //initial Base Line
        _dynamicOldRawBVP = 0; //old raw value
        _dynamicOldBVP = 0; // old BVP value  - show
        _dynamicDivider = 10; // initial divider -> amplitude

        // initBvpGraph needs graphLayoutBVP found above and also loads hrvChartView;
        // configureCalibrationScreen then adds its views to the root.
        initBvpGraph();
        handler = new Handler();
        configureCalibrationScreen();

        // Checkbox labels use the same text as the series legends created in initBvpGraph, so each
        // toggle matches its legend entry.
        bvpCheck.setText(PicoUiCatalog.text(this, "Heart signal", "אות הלב"));
        bphegCheck.setText(PicoUiCatalog.text(this, "Focus", "מיקוד"));
        gsrCheck.setText(PicoUiCatalog.text(this, "Skin conductance", "מוליכות העור"));
        tempCheck.setText(PicoUiCatalog.text(this, "Temperature", "טמפרטורה"));
        respCheck.setText(PicoUiCatalog.text(this, "Breathing", "נשימה"));
        resp2Check.setText(PicoUiCatalog.text(this, "Breathing 2", "נשימה 2"));
        pressureCheck.setText(PicoUiCatalog.text(this, "Pressure", "לחץ"));
        pressure2Check.setText(PicoUiCatalog.text(this, "Pressure 2", "לחץ 2"));
        pressure3Check.setText(PicoUiCatalog.text(this, "Pressure 3", "לחץ 3"));
        resCheck.setText(PicoUiCatalog.text(this, "Resistance", "התנגדות"));
        res2Check.setText(PicoUiCatalog.text(this, "Resistance 2", "התנגדות 2"));
        hrvCheck.setText(PicoUiCatalog.text(this, "Heart-rate variability", "שונות דופק"));

        demoModeLabel = (TextView) findViewById(R.id.demoModeLabel);
        configureDemoModeLabel();

        // The engine runs the default protocol; updateTherapyStatus with nulls fills every status
        // view with its preparation placeholder.
        m_worldStateMapper = new WorldStateMapper();
        m_protocolDefinition = new ProtocolRepository().getDefaultProtocol();
        m_therapySessionEngine = new TherapySessionEngine(m_protocolDefinition, "sanctuary");
        updateTherapyStatus(null, null);
        InitWebView();
        initImmersiveSceneWebView();

        // Applies the typed viewport width to graphView and keeps the HRV window at one thirtieth
        // of it: 600 gives 20.
        changeSampleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int inputVal = Integer.valueOf(et_MaxSampleNumInView.getText().toString());
                samples_in_bvp = inputVal;
                graphView.setViewPort(0, samples_in_bvp);
                samples_in_hrv = samples_in_bvp / 30;
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopActivity();
            }
        });

        vrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartTraining();
            }
        });

        if (xrTestButton != null) {
            xrTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchUnityXrEnvironmentForTest();
                }
            });
        }

        immersiveBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImmersiveMode(false);
            }
        });

        immersiveExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopActivity();
            }
        });

        // The TCP task exists only when both address and port are non-empty; every later send
        // checks tcpSocketTask for null.
        if (   (G.communication_ip!=null)
                && (G.communication_ip.length()>0)
                && (G.communication_port!=null)
                && (G.communication_port.length()>0)){

            // create the SocketTask instance
            tcpSocketTask = new SocketAsyncTask();
            tcpSocketTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Started in every mode, so WebSocket clients receive frames even without a TCP server.
        m_localWebSocketServer.start();
        uploadExecutor = new UploadDataExecutor();

        if (tcpSocketTask!=null) {
            tcpSocketTask.start();
        }
        m_SessionCounter = (TextView) findViewById(R.id.sessionTimer);
        // USB sessions wait for data: a background looper is prepared for frame processing and the
        // session starts in startUsbSessionFromFirstFrame. Simulated and BLE sessions start now,
        // and beginTherapyRuntime opens their controller because none exists yet.
        usbMode = !G.simulating && !G.use_ble_reader;
        if (usbMode) {
            usbWaiting = true;
            usbSignalThread = new HandlerThread("PicoUsbSignals");
            usbSignalThread.start();
            usbSignalHandler = new Handler(usbSignalThread.getLooper());
            calibrationNotice.setText(R.string.pico_usb_connecting);
            startUsbController();
        } else {
            beginTherapyRuntime();
        }

    }

    /**
     * Fetches the patient's media parameters on a background thread and applies them on the UI
     * thread. Patient and session are captured first and compared again before applying, so a late
     * reply for another session, or one arriving after exit, is dropped. Any failure only logs.
     */
    private void requestSessionMediaConfiguration() {
        final int patient = G.g_UsrNum;
        final int session = G.session_number;
        new Thread(() -> {
            try {
                Map<String, String> data = new HashMap<>();
                data.put("storeprocedure", "get_user_BF_parameters");
                data.put("param1", String.valueOf(patient));
                Object result = G.CheckAndGetData(WebManager.sharedManager().PostRequest(G.g_ServerUrl, data, List.class));
                // A reply that is not a single map row is ignored.
                if (!(result instanceof Map)) return;
                Map row = (Map) result;
                String url = PicoAudioUrl.serverAddress(row);
                Object vrNumber = row.get("VRNumber");
                runOnUiThread(() -> {
                    if (_sessionStopped || m_exitInProgress || isFinishing() || isDestroyed()
                            || G.g_UsrNum != patient || G.session_number != session) return;
                    G.g_vr_url = url;
                    if (vrNumber instanceof Number) G.g_vr_num = ((Number) vrNumber).intValue();
                    Log.i(TAG, "Session media configuration received; VR audio follows movie first frame");
                });
            } catch (Exception ignored) {
                Log.w(TAG, "Session media configuration unavailable; video continues");
            }
        }, "PicoSessionMediaConfig").start();
    }

    /**
     * Counts full batches since the activity started; updateGraph2 holds back the first two and
     * starts a server command poll on every tenth.
     */
    int    m_iSendCounter = 0;

    /**
     * Guards report_reader_sn so the hardware identity is posted at most once per activity; it is
     * set before the request, so a failed request is not retried.
     */
    boolean         m_bAlreadyReportedSN = false;
    final String    TAG = BioFeedbackActivity.class.getName();
    private SocketAsyncTask tcpSocketTask = null;
    /**
     * The single command-poll thread allowed at a time; stopActivity waits up to 250 ms for it.
     */
    Thread         m_netcmdThread = null;

    /**
     * True until beginTherapyRuntime and again after stopActivity; processDecodedSignals drops
     * frames while it is true, and beginTherapyRuntime returns early while it is false.
     */
    private boolean _sessionStopped = true;
    /**
     * Set on the UI thread by beginTherapyRuntime for a real BLE reader and cleared on the frame
     * thread by the first frame with a serial, which then activates the runtime host.
     */
    private volatile boolean bleRuntimeHostPending;


    /**
     * The exit buttons, the server exit command, a refused hardware identity and a lost device all
     * call this, so they end in the training review rather than a direct exit.
     */
    void stopActivity() {
        requestTrainingReview();
    }

    /**
     * Chooses how a stop request ends: while still waiting for USB data the session is cancelled
     * outright; while the XR activity is in front the request is broadcast to it; otherwise
     * physiology stops without leaving the screen and a summary dialog is built from the review
     * JSON.
     */
    private void requestTrainingReview() {
        // Reposts itself to the main thread, since callers such as timer and network callbacks may
        // run elsewhere.
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(this::requestTrainingReview); return; }
        // Once exit has begun or the activity is finishing, further requests do nothing, so a
        // second dialog cannot appear.
        if (m_exitInProgress || isFinishing()) return;
        // While still waiting for USB data, leaving cancels the session.
        if (usbWaiting) { stopActivity("usb_cancelled", false, null); return; }

        if (m_unityXrActive) {
            // The XR activity handles the review itself; nothing changes locally.
            sendBroadcast(new Intent(ACTION_TRAINING_REVIEW).setPackage(getPackageName()));
            return;
        }

        // Stop physiology first, then present the localized training summary.
        boolean rtl = AppLocaleManager.isRtl(this);
        // The summary JSON is taken before stopActivity saves the report and stops the session.
        String summaryJson = PicoTrainingReviewSession.json(this);
        // maxTimeReached is true only when a deadline was set and has already passed.
        stopActivity("training_review",
                sessionDeadlineElapsedMs > 0L && SystemClock.elapsedRealtime() >= sessionDeadlineElapsedMs,
                null, true); // Only report preparation, no direct exit
        try {
            JSONObject summary = new JSONObject(summaryJson);
            ScrollView scroll = new ScrollView(this);
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(24, 16, 24, 16);
            content.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            scroll.addView(content);
            TextView scoreView = new TextView(this);
            scoreView.setTextSize(30); scoreView.setTextColor(0xFF16324B);
            int score = summary.getInt("score");
            // A negative score means none could be computed and shows the noScore text; otherwise
            // 73 shows as 73 / 100.
            scoreView.setText(summary.getString("scoreLabel") + "\n" + (score < 0 ? summary.getString("noScore") : score + " / 100"));
            content.addView(scoreView);
            JSONArray pages = summary.getJSONArray("pages");
            for (int p = 0; p < pages.length(); p++) {
                JSONObject page = pages.getJSONObject(p);
                TextView pageView = new TextView(this); pageView.setTextSize(20); pageView.setTextColor(0xFF16324B); pageView.setPadding(0, 16, 0, 8);
                StringBuilder text = new StringBuilder(page.getString("title") + "\n" + page.getString("note"));
                JSONArray rows = page.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    // Baseline and training values are wrapped as left-to-right text, so numbers
                    // and units keep their order inside a right-to-left layout.
                    text.append("\n").append(row.getString("label"))
                            .append("\n").append(summary.getString("baselineLabel")).append(": ")
                            .append(BidiFormatter.getInstance(rtl).unicodeWrap(row.getString("baseline"), TextDirectionHeuristics.LTR))
                            .append("    ").append(summary.getString("trainingLabel")).append(": ")
                            .append(BidiFormatter.getInstance(rtl).unicodeWrap(row.getString("training"), TextDirectionHeuristics.LTR));
                }
                pageView.setText(text); content.addView(pageView);
            }
            // The dialog cannot be dismissed by back or outside taps; Done finishes reviewAutoExit
            // at once, and start arms it, whose callback requests the restart and finishes the
            // task.
            new AlertDialog.Builder(this).setTitle(summary.getString("title")).setView(scroll).setCancelable(false)
                    .setPositiveButton(summary.getString("done"), (d, w) -> reviewAutoExit.finish())
                    .show();
            reviewAutoExit.start();
        } catch (JSONException e) {
            // Malformed summary JSON is rethrown unchecked on the UI thread instead of showing an
            // empty dialog.
            throw new IllegalStateException("Unable to display training review", e);
        }
    }

    /**
     * Shorthand for a full exit: reviewOnly is false, so a restart is requested and the task
     * finishes.
     */
    private void stopActivity(final String reason, final boolean maxTimeReached, final String userMessage) { stopActivity(reason, maxTimeReached, userMessage, false); }
    /**
     * Tears the session down once, on the main thread: saves the review report if a session was
     * running, stops input, timers, network and the runtime host, sends the TCP end events, and,
     * unless reviewOnly, closes the XR activity and finishes the task.
     */
    private void stopActivity(final String reason, final boolean maxTimeReached, final String userMessage, boolean reviewOnly) {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopActivity(reason, maxTimeReached, userMessage, reviewOnly);
                }
            });
            return;
        }

        // Once m_exitInProgress is set, later calls return here.
        if (m_exitInProgress) {
            return;
        }
        // The report is saved only for a running session whose identity was captured with a
        // positive patient number. endReason is duration_reached when the deadline passed,
        // otherwise the given reason, or session_exit when none was given; a failure logs only the
        // exception's class name.
        if (!_sessionStopped && reviewPatient > 0) {
            try {
                PicoTelemetrySession.stop();
                PicoReportQueue.save(this, reviewPatient, reviewSession, reviewNativeToken,
                        PicoTrainingReviewSession.snapshot(this).put("endReason",
                                maxTimeReached ? "duration_reached"
                                        : (reason == null ? "session_exit" : reason)));
            } catch (Exception error) {
                Log.e("PicoReportQueue", "Unable to prepare session report: "
                        + error.getClass().getSimpleName());
            }
        }

        // Set after the report, so any later stop request returns at the guard above.
        m_exitInProgress = true;
        // Closing USB input first drops the first-data timeout and frames still queued on the
        // signal thread before the rest of the teardown.
        closeUsbInput();
        if (!reviewOnly) PicoRestartCoordinator.request(this, reason);
        // Ends the countdown even if it has not reached zero, so no automatic XR launch can
        // follow.
        calibrationHandler.removeCallbacksAndMessages(null);
        chartsVisible = false;
        stopBackgroundAudioTone();
        if (!TextUtils.isEmpty(userMessage)) {
            Toast.makeText(this, userMessage, Toast.LENGTH_LONG).show();
        }
        Log.i(TAG, "Stopping PriroNo session: reason=" + reason
                + ", maxTimeReached=" + maxTimeReached
                + ", unityActive=" + m_unityXrActive);

        if (sessionDeadlineTimer!=null) {
            sessionDeadlineTimer.cancel();
            sessionDeadlineTimer=null;
        }
        if (runnable!=null) {
            handler.removeCallbacks(runnable);
            runnable=null;
        }
        stopSignalWatchdog();

        if (null != m_SessionClockTimer){
            m_SessionClockTimer.cancel();
            m_SessionClockTimer.purge();
            m_SessionClockTimer=null;
        }

        // Waits at most 250 ms on the UI thread for a running command poll; a slower poll keeps
        // running in the background.
        if (m_netcmdThread!=null && m_netcmdThread.isAlive()){
            try {
                m_netcmdThread.join(250);
            }catch(Exception e){
                Log.e(TAG,"Exception for net cmd thread:" + e.toString());
            }
        }
        // Marks the session stopped before the host stop is queued; processDecodedSignals, the
        // watchdog and the TCP sends in updateGraph2 all check this flag.
        _sessionStopped = true;
        if (m_runtimeHost != null) {
            final RuntimeHost host = m_runtimeHost;
            // Queued behind any pending pause or resume, so the host receives the stop after them;
            // a null reason becomes session_exit.
            m_runtimeHostExecutor.execute(() -> host.stopSession(reason != null ? reason : "session_exit"));
        }
        m_localWebSocketServer.stop();
        if( this.m_deviceController != null){
            this.m_deviceController.close();
        }

        stopButton.setVisibility(View.INVISIBLE);
        // Loading a blank page stops whatever the content WebView was showing or playing.
        webView.loadUrl("about:blank");

        // The TCP end events go out for review-only stops as well, so the server sees the session
        // end while the summary is still on screen.
        sendExitEvent(maxTimeReached);
        if (!reviewOnly) {
            requestUnityClose();
            finishAffinity();
        }
    }
    /**
     * The VR button does nothing until calibration has completed.
     */
    void onStartTraining() {
        if(!calibrationComplete) return;
        launchUnityXrEnvironment();
    }

    /**
     * Resumes a launch deferred while the user was away in system navigation, unless the session
     * has stopped or the activity is finishing.
     */
    @Override
    public void onSystemNavigationReturned() {
        if (vrDeferredForSystem) {
            vrDeferredForSystem = false;
            if (!_sessionStopped && !isFinishing()) launchUnityXrEnvironment();
        }
    }

    /**
     * Hands the session over to the XR activity. The relay is flushed first so the XR side can
     * read current values, and m_unityXrActive is set before startActivity so the following
     * onPause leaves the runtime host running. If the launch throws, the flags are reverted and
     * the charts are shown again.
     */
    private void launchUnityXrEnvironment() {
        if (PicoSystemNavigation.isAway(this)) { vrDeferredForSystem = true; return; }
        flushLiveSignalRelayForUnityLaunch();
        Intent unityIntent = createEmbeddedUnityXrIntent("biofeedback_xr");
        try {
            m_unityXrActive = true;
            chartsVisible = false;
            calibrationHandler.removeCallbacks(calibrationTick);
            if (graphView != null) graphView.setVisibility(View.GONE);
            if (graphLayoutBVP != null) graphLayoutBVP.setVisibility(View.GONE);
            if (hrvChartView != null) hrvChartView.setVisibility(View.GONE);
            startActivity(unityIntent);
            Toast.makeText(this, getString(R.string.xr_launching), Toast.LENGTH_SHORT).show();
            Log.i(TAG, "Launching embedded Unity XR activity: " + UNITY_XR_PROOF_ACTIVITY);
        } catch (Exception e) {
            m_unityXrActive = false;
            chartsVisible = true;
            restoreSessionChartsAfterUnityReturn();
            Toast.makeText(this, getString(R.string.xr_launch_failed), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Failed to launch embedded Unity XR activity", e);
        }
    }

    /**
     * Broadcast limited to this package; failures only log.
     */
    private void requestUnityClose() {
        try {
            Intent closeIntent = new Intent(ACTION_FORCE_CLOSE_UNITY);
            closeIntent.setPackage(getPackageName());
            sendBroadcast(closeIntent);
        } catch (Exception e) {
            Log.w(TAG, "Unable to request Unity close", e);
        }
    }

    /**
     * Asks the background audio service to stop and also stops it directly; used by both
     * stopActivity and onDestroy.
     */
    private void stopBackgroundAudioTone() {
        try {
            BackgroundAudioProofService.requestStop(this);
            stopService(new Intent(this, BackgroundAudioProofService.class));
        } catch (Exception e) {
            Log.w(TAG, "Unable to stop background audio tone", e);
        }
    }

    /**
     * From Android 13 a receiver must state whether other apps may reach it; RECEIVER_NOT_EXPORTED
     * keeps broadcasts from other apps out.
     */
    private void registerVrFullExitReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_VR_FULL_EXIT);
        filter.addAction(ACTION_FREEZE_REVIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_vrFullExitReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_vrFullExitReceiver, filter);
        }
    }

    /**
     * Swallows the exception thrown for a receiver that is not registered, so onDestroy can call
     * this unconditionally.
     */
    private void unregisterVrFullExitReceiver() {
        try {
            unregisterReceiver(m_vrFullExitReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only requests a restart through the coordinator with the given reason.
     */
    private void scheduleHardProcessExit(final String reason) {
        PicoRestartCoordinator.request(this, reason);
    }

    /**
     * FREEZE_REVIEW freezes the review data and stops the session while keeping this activity
     * open; VR_FULL_EXIT stops it completely and then requests a restart, using vr_gaze_exit when
     * no reason is given.
     */
    private final BroadcastReceiver m_vrFullExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ACTION_FREEZE_REVIEW.equals(intent.getAction())) {
                PicoTrainingReviewSession.freeze();
                stopActivity("training_review", sessionDeadlineElapsedMs > 0L
                        && SystemClock.elapsedRealtime() >= sessionDeadlineElapsedMs, null, true);
                return;
            }
            if (intent != null && ACTION_VR_FULL_EXIT.equals(intent.getAction())) {
                String reason = intent.getStringExtra("reason");
                if (TextUtils.isEmpty(reason)) {
                    reason = "vr_gaze_exit";
                }
                Log.i(TAG, "Received VR full exit request: " + reason);
                stopActivity(reason, false, null);
                scheduleHardProcessExit(reason);
            }
        }
    };

    /**
     * Test launch with its own launch source; unlike the normal launch it does not check system
     * navigation and leaves the charts and countdown untouched.
     */
    private void launchUnityXrEnvironmentForTest() {
        flushLiveSignalRelayForUnityLaunch();
        Intent unityIntent = createEmbeddedUnityXrIntent("calm_breathing_xr_test");
        try {
            m_unityXrActive = true;
            startActivity(unityIntent);
            Toast.makeText(this,
                    getString(R.string.xr_test_launching),
                    Toast.LENGTH_LONG).show();
            Log.i(TAG, "Launching embedded Unity XR TEST activity: " + UNITY_XR_PROOF_ACTIVITY);
        } catch (Exception e) {
            m_unityXrActive = false;
            Toast.makeText(this,
                    getString(R.string.xr_test_launch_failed),
                    Toast.LENGTH_LONG).show();
            Log.e(TAG, "Failed to launch embedded Unity XR TEST activity", e);
        }
    }

    /**
     * Builds an explicit intent for the XR activity in this package. The extras carry the launch
     * source, the wall-clock session start from G.session_counter and the elapsed-realtime session
     * deadline, which is still 0 if beginTherapyRuntime has not run.
     */
    private Intent createEmbeddedUnityXrIntent(String launchSource) {
        Intent unityIntent = new Intent(UNITY_XR_PROOF_ACTION);
        unityIntent.setClassName(getPackageName(), UNITY_XR_PROOF_ACTIVITY);
        unityIntent.addCategory(Intent.CATEGORY_DEFAULT);
        unityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        unityIntent.putExtra("prirono_launch_source", launchSource);
        unityIntent.putExtra("prirono_session_started_ms", G.session_counter);
        unityIntent.putExtra("prirono_session_deadline_elapsed_ms", sessionDeadlineElapsedMs);
        return unityIntent;
    }

    /**
     * Makes sure a relay exists and pushes the latest frame values and runtime snapshot through
     * the WebSocket server, so the XR side has data at launch before the next frame arrives.
     */
    private void flushLiveSignalRelayForUnityLaunch() {
        if (m_webSocketQuestLiveSignalRelay == null) {
            m_webSocketQuestLiveSignalRelay = new WebSocketQuestLiveSignalRelay(m_localWebSocketServer);
        }
        if (m_liveSignalSupplement != null) {
            m_webSocketQuestLiveSignalRelay.updateSupplement(m_liveSignalSupplement);
        }
        if (m_runtimeHost != null) {
            m_webSocketQuestLiveSignalRelay.onRuntimeOutput(m_runtimeHost.getOutputChannel().getLatestSnapshot());
        }
    }

    /**
     * Configures the content WebView for media pages: JavaScript and DOM storage on, no cache, and
     * playback allowed without a user gesture. Links load inside the same view, and each finished
     * page starts the autoplay helper.
     */
    void InitWebView() {

        webView = (WebView) findViewById(R.id.webViewer);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewJwPlayerAutoplay.start(view);
            }
        });
    }

    void DeinitWebView() {
        ViewGroup vg = ((ViewGroup) webView.getParent());
        if (vg != null) {
            vg.removeView(webView);
        }

        webView.destroy();
        webView = null;
    }

    /**
     * Back leaves immersive mode first, then hides a visible content WebView, and only otherwise
     * asks for the training review.
     */
    @Override
    public void onBackPressed() {

        if (m_isImmersiveMode) {
            setImmersiveMode(false);
            return;
        }

        if (webView.isShown()) {
            webView.setVisibility(View.GONE);
        } else {
            requestTrainingReview();
        }
    }

    /**
     * Releases what the activity started whether or not stopActivity ran: review timer, USB input,
     * timers, countdown, audio, receiver, presentation pipeline, WebSocket server and the
     * controller's receiver.
     */
    @Override
    protected void onDestroy() {
        reviewAutoExit.close();
        sensorFamily.reset();
        closeUsbInput();
        if (sessionDeadlineTimer != null) {
            sessionDeadlineTimer.cancel();
            sessionDeadlineTimer = null;
        }
        if (m_SessionClockTimer != null) {
            m_SessionClockTimer.cancel();
            m_SessionClockTimer = null;
        }
        calibrationHandler.removeCallbacksAndMessages(null);
        stopBackgroundAudioTone();
        unregisterVrFullExitReceiver();
        detachRuntimeOutputConsumer();
        m_localWebSocketServer.stop();
        if (this.m_deviceController != null) {
            this.m_deviceController.unregisterReceiver();
        }
        if (runnable!=null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        stopDemoModeBlinking();
        // We left without ending the session
        if (!_sessionStopped && (stopButton.getVisibility() == View.VISIBLE)) {
            // Only stopActivity hides the stop button, so a running session with a visible button
            // means the TCP end events were never sent.
            _sessionStopped = true;
            stopSignalWatchdog();
            if (this.m_deviceController != null) {
                this.m_deviceController.close();
            }
            sendExitEvent(false);
        }

        // Shutdown is queued behind any host calls already submitted; ExecutorService.shutdown
        // then lets queued work finish but accepts no new tasks.
        if (m_runtimeHost != null) {
            m_runtimeHostExecutor.execute(m_runtimeHost::shutdown);
            m_runtimeHost = null;
        }
        m_runtimeHostExecutor.shutdown();

        super.onDestroy();
    }

    /**
     * Pauses the countdown and, unless the XR activity is taking over, the runtime host.
     */
    @Override
    protected void onPause() {
        chartsVisible = false;
        calibrationHandler.removeCallbacks(calibrationTick);
        if (m_runtimeHost != null && !m_unityXrActive) {
            m_runtimeHostExecutor.execute(m_runtimeHost::pause);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After exit has begun nothing is restored.
        if (m_exitInProgress) return;

        // Reaching onResume means this screen is in front again, so the XR flag is cleared and
        // chart updates resume.
        m_unityXrActive = false;
        chartsVisible = true;
        restoreSessionChartsAfterUnityReturn();
        hideLegacyChartMessages();
        // Computes a baseline only when not waiting for USB and none is set yet. For simulated and
        // BLE sessions beginTherapyRuntime, called from onCreate, has already set
        // calibrationDeadline, so this branch only reposts the tick. A 60 s baseline would put the
        // deadline 60000 ms from now.
        if (!usbWaiting && !calibrationComplete && calibrationNotice != null) {
            if (calibrationDeadline == 0) {
                long nowMs = SystemClock.elapsedRealtime();
                calibrationDeadline = nowMs + PicoSessionOptions.baselineSeconds(this) * 1000L;
                PicoTrainingReviewSession.begin(nowMs, calibrationDeadline, sessionDeadlineElapsedMs, G.simulating);
                captureReviewIdentity();
            }
            calibrationHandler.post(calibrationTick);
        }
        View keyboardTarget = findViewById(R.id.rootSessionLayout);
        if (keyboardTarget != null) {
            keyboardTarget.requestFocus();
            // Posted so the window token exists when the soft keyboard is hidden.
            keyboardTarget.post(() -> {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(keyboardTarget.getWindowToken(), 0);
            });
        }
        // Resume is queued on the host executor after any earlier pause.
        if (m_runtimeHost != null) {
            m_runtimeHostExecutor.execute(m_runtimeHost::resume);
        }
    }

    /**
     * Sends the session end events over the TCP connection and stops it.
     */
    void sendExitEvent(boolean maxTimeReached) {

        // Without a TCP task nothing is sent and the beat counter below is left as it is.
        if( tcpSocketTask == null)
            return;

        // Session time of the last full batch, not of the current moment.
        long sessionTime = m_lastTimeStamp - m_startedTime;

        // When the deadline ended the session, MAX_SESSION_LEN goes out before SESSION_FINISHED.
        if( maxTimeReached )
        {
            int length = 0;
            SessionEventType event = SessionEventType.MAX_SESSION_LEN;
            String additionalData = "Max Session Time Reached";
            ProtocolMessage message = ProtocolMessage.createEventMessage( event, sessionTime, length, additionalData);
            tcpSocketTask.send(message);
        }

        int length = 0;
        SessionEventType event = SessionEventType.SESSION_FINISHED;
        String additionalData = "Session End";
        ProtocolMessage message = ProtocolMessage.createEventMessage( event, sessionTime, length, additionalData);
        tcpSocketTask.send(message);

        // The TCP task is stopped only after both events are queued, and BvpCalculator's shared
        // beat counter is reset for the next session.
        tcpSocketTask.stop();
        BvpCalculator.m_beatCounter = 0;

    }

    /**
     * Maps a checkbox id to its series and adds or removes it from graphView; the hrv box instead
     * shows or hides the LineChart. An id without a case throws IllegalArgumentException.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        GraphViewSeries lineToCheck = null;

        switch (buttonView.getId()) {
            case R.id.bvp:
                lineToCheck = bvpGraphViewSeries;
                break;
            case R.id.gsr:
                lineToCheck = gsrGraphViewSeries;
                break;
            case R.id.resp:
                lineToCheck = respGraphViewSeries;
                break;
            case R.id.resp2:
                lineToCheck = resp2GraphViewSeries;
                break;
            case R.id.bpheg:
                lineToCheck = bphegGraphViewSeries;
                break;
            case R.id.pressure:
                lineToCheck = pressureGraphViewSeries;
                break;
            case R.id.pressure2:
                lineToCheck = pressure2GraphViewSeries;
                break;
            case R.id.pressure3:
                lineToCheck = pressure3GraphViewSeries;
                break;
            case R.id.res:
                lineToCheck = resGraphViewSeries;
                break;
            case R.id.res2:
                lineToCheck = res2GraphViewSeries;
                break;
            case R.id.temp:
                lineToCheck = tempGraphViewSeries;
                break;

            case R.id.hrv:
                if (isChecked){
                    m_bShowHrvChart = true;
                    if (hrvChartView != null) {
                        hrvChartView.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    // Unchecking clears the five data sets built by updateHrvGraph, indexed in the
                    // order they are passed to LineData: hf, lf, vlf, calm and HR.
                    m_bShowHrvChart = false;
                    LineData data = hrvChartView.getData();
                    if (data != null) {

                        data.getDataSetByIndex(0).clear();
                        data.getDataSetByIndex(1).clear();
                        data.getDataSetByIndex(2).clear();
                        data.getDataSetByIndex(3).clear();
                        data.getDataSetByIndex(4).clear();
                        hrvChartView.invalidate();
                    }
                    if (hrvChartView != null) {
                        hrvChartView.setVisibility(View.GONE);
                    }
                }
                return;
            default:
                throw new IllegalArgumentException("Series with id="+ buttonView.getId()+ " is unsupported");
        }

        if (isChecked) {
            graphView.addSeries(lineToCheck);
        }
        else {
            graphView.removeSeries(lineToCheck);
        }
    }

    /**
     * updateHrvGraph returns at once while this is false.
     */
    boolean m_bShowHrvChart = false;
    /**
     * Written on the UI thread and read by the frame thread in updateGraph2, hence volatile.
     */
    private volatile boolean chartsVisible;
    /**
     * True from onCreate in USB mode until the first frame starts the session; status messages,
     * retry and stop requests behave differently while it holds.
     */
    private volatile boolean usbWaiting = false;

    /**
     * Per-frame fan-out on the frame thread: records the review sample, fills the one-second
     * batch, forwards IBI and HRV packets, sends a full batch over TCP, publishes the frame to
     * WebSocket clients and, while the charts are showing, redraws on the UI thread.
     */
    private void updateGraph2(int bvp, int gsr, int resp, int resp2,
                              int bpheg, int pressure, int pressure2,
                              int pressure3, int co2, int res,
                              int res2, int temp, final long timeStamp,
                              int hr, int vlf, int lf, int hf, byte[] ibiPacket, byte[] hrvPacket) {
        if (!_sessionStopped) {
            PicoTrainingReviewSession.observe(SystemClock.elapsedRealtime(), bpheg, ibiPacket, hrvPacket);
        }
        // Guards against an index left at the end; the normal reset happens after each full batch
        // below.
        if (_posInData >= ONE_SEC_DATA_LEN) {
            Log.e(TAG, "Error:data cache is full (_posInData >= ONE_SEC_DATA_LEN)!!!");
            _posInData = 0;
        }
        // Writes _rawBvp and _bvp at the current index, so it must run before _posInData is
        // incremented below.
        processRawBvp(bvp);
        // Milliseconds since the wall-clock session start set in beginTherapyRuntime.
        long sessionMs = System.currentTimeMillis() - G.session_counter;
        BvpCalculator.addRawPackage(sessionMs,
                bvp,gsr,temp,resp,resp2,bpheg,pressure,pressure2,0,co2 );
        _gsr[_posInData] = gsr;
        _resp[_posInData] = resp;
        _resp2[_posInData] = resp2;
        _bpheg[_posInData] = bpheg;
        _pressure[_posInData] = pressure;
        _pressure2[_posInData] = pressure2;
        _pressure3[_posInData] = pressure3;
        _co2[_posInData] = co2;
        _res[_posInData] = res;
        _res2[_posInData] = res2;
        _temp[_posInData] = temp;
        _posInData++;

        // The IBI and HRV packets are forwarded unchanged for every sample while the session runs.
        if( this.tcpSocketTask != null && !_sessionStopped) {
            if( (ibiPacket != null) && (ibiPacket.length > 0) ) {
                ProtocolMessage bm = new ProtocolMessage(ibiPacket);
                tcpSocketTask.send(bm);
            }
            if( (hrvPacket != null) && (hrvPacket.length > 0) ) {
                ProtocolMessage bm = new ProtocolMessage(hrvPacket);
                tcpSocketTask.send(bm);
            }
        }

        // Called on every frame; it returns at once after the first report, and in USB mode until
        // the frame identity is known.
        report_reader_sn();

        // With 60 samples per batch, every channel except BVP is averaged down: 10 values of 6
        // samples, temperature 5 values of 12. The BVP message carries all 60 display values and
        // all 60 raw values.
        if (_posInData == ONE_SEC_DATA_LEN)
        {
            m_lastTimeStamp = timeStamp;

            short[] _bvp_2 = compressData(_gsr,GSR_VALUES_PER_SECOND_COUNT);
            short[] _resp_2 = compressData(_resp,RESP_VALUES_PER_SECOND_COUNT);
            short[] _resp2_2 = compressData(_resp2,RESP2_VALUES_PER_SECOND_COUNT);
            short[] _bpheg_2 = compressData(_bpheg,BPHEG_VALUES_PER_SECOND_COUNT);
            short[] _pressure_2 = compressData(_pressure,PRESSURE_VALUES_PER_SECOND_COUNT);
            short[] _pressure2_2 = compressData(_pressure2,PRESSURE_VALUES_PER_SECOND_COUNT);
            short[] _pressure3_2 = compressData(_pressure3,PRESSURE_VALUES_PER_SECOND_COUNT);
            short[] _co2_2 = compressData(_co2,PRESSURE_VALUES_PER_SECOND_COUNT);
            short[] _res_2 = compressData(_res,PRESSURE_VALUES_PER_SECOND_COUNT);
            short[] _res2_2 = compressData(_res2,PRESSURE_VALUES_PER_SECOND_COUNT);
            short[] _temp_2 = compressData(_temp,TEMP_VALUES_PER_SECOND_COUNT);

            // Batches 1 and 2 are never sent; from batch 3 on all eleven messages go out while the
            // session runs, and batches 10, 20, 30 and so on also start a command poll.
            m_iSendCounter++;
            final int SEND_TO_SERVER_MAX_COUNTER = 2;
            if (tcpSocketTask != null && m_iSendCounter > SEND_TO_SERVER_MAX_COUNTER && !_sessionStopped){
                long sessionMillisecond = m_lastTimeStamp - m_startedTime;
                ProtocolMessage bvpMessage = ProtocolMessage.createBvpMessage( _bvp, _rawBvp, sessionMillisecond);
                ProtocolMessage gsrMessage = ProtocolMessage.createTgsrMessage( _bvp_2, sessionMillisecond );
                ProtocolMessage tempMessage = ProtocolMessage.createTtempMessage( _temp_2, sessionMillisecond );
                ProtocolMessage respMessage = ProtocolMessage.createTrespMessage( _resp_2, _resp2_2, sessionMillisecond );

                ProtocolMessage bphegMessage = ProtocolMessage.createBphegMessage( _bpheg_2, sessionMillisecond);
                ProtocolMessage pressureMessage = ProtocolMessage.createPressureMessage( _pressure_2, sessionMillisecond);
                ProtocolMessage pressureMessage2 = ProtocolMessage.createMessage2( MessageType.PRES2, _pressure2_2, sessionMillisecond);
                ProtocolMessage pressureMessage3= ProtocolMessage.createMessage2( MessageType.PRES3, _pressure3_2, sessionMillisecond);
                ProtocolMessage co2Message = ProtocolMessage.createMessage2( MessageType.CO2, _co2_2, sessionMillisecond);
                ProtocolMessage resMessage = ProtocolMessage.createMessage2( MessageType.RES, _res_2, sessionMillisecond);
                ProtocolMessage res2Message = ProtocolMessage.createMessage2( MessageType.RES2, _res2_2, sessionMillisecond);

                tcpSocketTask.send(bvpMessage);
                tcpSocketTask.send(gsrMessage);
                tcpSocketTask.send(tempMessage);
                tcpSocketTask.send(respMessage);
                tcpSocketTask.send(bphegMessage);
                tcpSocketTask.send(pressureMessage);
                tcpSocketTask.send(pressureMessage2);
                tcpSocketTask.send(pressureMessage3);
                tcpSocketTask.send(co2Message);
                tcpSocketTask.send(resMessage);
                tcpSocketTask.send(res2Message);

                if( m_iSendCounter % 10 == 0 )
                    reterive_svr_cmd();
            }

            // Resets the index whether or not the batch was sent.
            _posInData = 0;
        }
        // Every processed frame goes to WebSocket clients with its session time and HRV results,
        // independent of the TCP batching.
        m_localWebSocketServer.publishLatestFrame(
                G.bfa_reader_serial_no,
                sessionMs,
                bvp,
                gsr,
                resp,
                resp2,
                bpheg,
                pressure,
                pressure2,
                pressure3,
                co2,
                res,
                res2,
                temp,
                hr,
                vlf,
                lf,
                hf,
                ibiPacket,
                hrvPacket
        );
        // Checked on the frame thread to avoid posting work, and again on the UI thread because
        // the XR activity may have started while the runnable waited.
        if (chartsVisible && !m_unityXrActive && !m_isImmersiveMode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chartsVisible && !m_unityXrActive) {
                        reloadPendingDataToGraph2(bvp, gsr, resp, resp2, bpheg, pressure, pressure2, pressure3, res, res2, temp, hr, vlf, lf, hf);
                    }
                }
            });
        }
    }

    /**
     * Shows the charts again after the XR activity or a failed launch, keeping the sanctuary card
     * and therapy status hidden; the HRV chart returns only while its checkbox is on. Does nothing
     * in immersive mode.
     */
    private void restoreSessionChartsAfterUnityReturn() {
        if (m_isImmersiveMode) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sensorToggleRow != null) {
                    sensorToggleRow.setVisibility(View.VISIBLE);
                }
                if (controlRow != null) {
                    controlRow.setVisibility(View.VISIBLE);
                }
                if (sanctuaryCard != null) {
                    sanctuaryCard.setVisibility(View.GONE);
                }
                View therapyStatusLayout = findViewById(R.id.therapyStatusLayout);
                if (therapyStatusLayout != null) {
                    therapyStatusLayout.setVisibility(View.GONE);
                }
                if (graphLayoutBVP != null) {
                    graphLayoutBVP.setVisibility(View.VISIBLE);
                    graphLayoutBVP.requestLayout();
                    graphLayoutBVP.invalidate();
                }
                if (graphView != null) {
                    graphView.setVisibility(View.VISIBLE);
                    graphView.requestLayout();
                    graphView.invalidate();
                }
                if (hrvChartView != null && m_bShowHrvChart) {
                    hrvChartView.setVisibility(View.VISIBLE);
                    hrvChartView.requestLayout();
                    hrvChartView.invalidate();
                }
            }
        });
    }


    /**
     * Reports the reader serial number and chip id to the server once per session.
     */
    void report_reader_sn(){
        // && binds first: returns while a USB frame has not yet supplied the identity, or once the
        // report has been sent.
        if(usbMode && !usbIdentityKnown || m_bAlreadyReportedSN) {
            return;
        }
        m_bAlreadyReportedSN = true;
        // USB sessions report the identity read from the frame; other modes use the shared reader
        // serial and chip id. The chip array is cloned so the background thread formats a fixed
        // copy.
        final int srn = usbMode?usbSensorSerial:G.bfa_reader_serial_no;
        final byte[] rid = (usbMode?usbSensorChip:G.bfa_chip_id).clone();
        Thread th = new Thread() {
            @Override
            public void run() {
                 // Each of the six bytes is printed as two uppercase hex digits of its unsigned
                 // value, giving a 12-character id.
                 String str_id = String.format("%02X%02X%02X%02X%02X%02X", rid[0], rid[1],
                        rid[2], rid[3], rid[4], rid[5]);
                 Map<String, String> map = new HashMap<String, String>();
                map.put("storeprocedure", "Insert_hardware_Serial_ID_Android");
                map.put("param1", String.valueOf(G.g_UsrNum));
                map.put("param2", String.valueOf(G.session_number));
                map.put("param3", String.valueOf(srn));
                map.put("param4",str_id);
                Object obj = G.CheckAndGetData(WebManager.sharedManager().PostRequest(G.g_ServerUrl, map, List.class));
                // No reply ends the attempt; m_bAlreadyReportedSN is already set, so it is not
                // retried.
                if(obj==null)
                    return;
                String srv_msg="";
                int srv_status=0;
                try {
                    Map<String, Object> rtnMap = (Map<String, Object>) obj;
                    if( rtnMap.containsKey("service_status") )
                        srv_status=Integer.parseInt(rtnMap.get("service_status").toString());
                    if( rtnMap.containsKey("message_to_user") )
                        srv_msg = rtnMap.get("message_to_user").toString().trim();
                }catch (Exception e){
                    Log.e("GreenHouse",e.toString() );
                }
                final String _srv_msg = srv_msg;
                final int _srv_status = srv_status;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any status other than 1, including a reply without service_status, ends
                        // the session through the review: at once when there is no message, or
                        // after OK on the message dialog. Status 1 with a message only shows the
                        // message.
                        if (_srv_msg.length()<1) {
                            if (_srv_status != 1 && !isFinishing()) {
                                stopActivity();
                            }
                            return;
                        }

                        AlertDialog dialog = new AlertDialog.Builder(BioFeedbackActivity.this)
                                .setMessage(_srv_msg)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (_srv_status != 1 && !isFinishing()) {
                                            stopActivity();
                                        }

                                    }



                                })
                                .create();
                        dialog.show();
                    }
                });
            }
        };
        th.start();
    }

    /**
     *  Retrieve command from server
     */
    void reterive_svr_cmd(){
        // Starts one background poll for a server command unless one is still running. Only an
        // exit command with a message acts: a dialog asks the user, and OK goes through the
        // training review.
        if ((m_netcmdThread!=null) && m_netcmdThread.isAlive())
            return;
        m_netcmdThread = new Thread() {
                @Override
                public void run() {
                    try {
                            Map<String,Object> obj =PicoMonitorClient.poll(G.picoNativeToken);
                            if (obj != null) {
                                Map<String, Object> rtnMap = (Map<String, Object>) obj ;
                                String command = (String) rtnMap.get("server_command");
                                String message = (String) rtnMap.get("server_message");
                                // Both fields must be present; commands other than exit are
                                // ignored.
                                if ((command != null) && (message != null )){
                                    if (command.equals("exit"))
                                    runOnUiThread(new Runnable(){
                                        // set passes the message into the anonymous Runnable,
                                        // whose own message field shadows the outer local.
                                        String message="";
                                        Runnable set(String m){
                                            message=m;
                                            return this;
                                        }
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(BioFeedbackActivity.this)
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(message)
                                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            BioFeedbackActivity.this.stopActivity();
                                                        }
                                                    })
                                                    .create().show();
                                        }

                                    }.set(message));
                                }
                            }
                    } catch (Exception e) {
                        Log.e(TAG, "reterive_svr_cmd:" + e);
                    }
                }
        };

        m_netcmdThread.start();
    }

    /**
     * Keeps every sample of one channel and redraws its series from a trailing window, scaled so
     * the window's range fills 0..1700, plus the fixed overlap.
     */
    class GraphElement{
        GraphViewSeries series;
        int overlap = 0; // vertical offset added to every point
        int x = 0;
        LinkedList<Integer> dataList = new LinkedList<Integer>();

        public GraphElement(GraphViewSeries l,int _overlap)
        {
            series = l;
            overlap = _overlap;
        }

        public void update(int dataPoint){
            // Negative samples are stored as 0.
            if (dataPoint<0)
                dataPoint = 0;
            dataList.add(dataPoint);
            int num = dataList.size();
            // Redraws only on every 7th sample, or every 35th when the viewport is wider than 700
            // samples; the other samples are only stored.
            if( samples_in_bvp > 700) {
                int m = num % 35;
                if( m != 0  )
                    return;
            }
            else {
                int m = num % 7;
                if( m != 0  )
                    return;
            }

            // The window is the last samples_in_bvp + 100 samples: 400 when the viewport is 300.
            int maxXRange = samples_in_bvp + (300/3);
            int start = (maxXRange < num) ? (num - maxXRange) : 0;
            int max =  0;
            int min =  200000;
            for ( int i=start; i < num; i++) {
                int value = dataList.get(i);
                if( min > value )
                    min = value;
                if( max < value )
                    max = value;
            }
            // A flat non-zero window uses its value as the range, so all points draw at the
            // bottom; an all-zero window skips the redraw.
            int range = max - min;
            if (range==0) {
                if (min==0)
                    return;
                range = min;
            }
            // Scales the window's span to 1700 units: min 1000 and max 1200 give 8.5, so 1100
            // draws at 850 plus the overlap.
            double y_adjust =  1700.0 / range;

            // x ends each redraw at the number of points drawn, which is below the new sample
            // count, so this brings it back to 0 and points are numbered from 0.
            x-=num;
            if( x < 0)
                x = 0;

            // The series is rebuilt from scratch; appendData scrolls to the end and keeps at most
            // num points.
            series.resetData(new GraphView.GraphViewData[]{});
            for( int i = start; i < num; i++ ) {
                int value = dataList.get(i);
                double dValue=(value-min)*y_adjust;
                if( dValue < 0 )
                    dValue = 0;
                series.appendData(new GraphView.GraphViewData(x++,(int)dValue + overlap)
                                      , true, num
                );
            }

        }
    }

    /**
     * Creates the GraphView with fixed Y bounds and no axis labels, builds all eleven series, and
     * adds only heart signal, focus and skin conductance at first; the others are added when their
     * checkbox changes to checked.
     */
    private void initBvpGraph(){

        graphView = new LineGraphView(this, "" );
        graphView.getGraphViewStyle().setGridColor(Color.WHITE);
        graphView.getGraphViewStyle().setLegendWidth(150);
        graphView.setScrollable(true );
        graphView.setScalable(true );
        graphView.setShowLegend(true );
        graphView.setShowHorizontalLabels(false );
        graphView.setLegendAlign(GraphView.LegendAlign.BOTTOM);
        graphView.setManualYAxis(true );
        graphView.setShowVerticalLabels(false );

        graphLayoutBVP.addView(graphView);
        graphView.setViewPort(0, samples_in_bvp);
        graphView.setManualYAxisBounds(MAX_Y_RANGE, MIN_Y_RANGE);

        bvpGraphViewSeries = new GraphViewSeries(PicoUiCatalog.text(this, "Heart signal", "אות הלב"), new GraphViewSeries.GraphViewSeriesStyle(Color.RED, 3), new GraphView.GraphViewData[0]);
        graphView.addSeries( bvpGraphViewSeries );

        bphegGraphViewSeries = new GraphViewSeries(PicoUiCatalog.text(this, "Focus", "מיקוד"), new GraphViewSeries.GraphViewSeriesStyle(Color.CYAN, 3), new GraphView.GraphViewData[0]);
        graphView.addSeries( bphegGraphViewSeries );

        gsrGraphViewSeries = new GraphViewSeries(PicoUiCatalog.text(this, "Skin conductance", "מוליכות העור"), new GraphViewSeries.GraphViewSeriesStyle(Color.GREEN, 3), new GraphView.GraphViewData[0]);
        graphView.addSeries( gsrGraphViewSeries );

        tempGraphViewSeries = new GraphViewSeries(PicoUiCatalog.text(this, "Temperature", "טמפרטורה"), new GraphViewSeries.GraphViewSeriesStyle(Color.BLACK, 3), new GraphView.GraphViewData[0]);

        respGraphViewSeries = new GraphViewSeries(PicoUiCatalog.text(this, "Breathing", "נשימה"), new GraphViewSeries.GraphViewSeriesStyle(Color.BLUE, 3), new GraphView.GraphViewData[0]);

        resp2GraphViewSeries = new GraphViewSeries(PicoUiCatalog.text(this, "Breathing 2", "נשימה 2"), new GraphViewSeries.GraphViewSeriesStyle(Color.YELLOW, 3), new GraphView.GraphViewData[0]);

        pressureGraphViewSeries = new GraphViewSeries(PicoUiCatalog.text(this, "Pressure", "לחץ"), new GraphViewSeries.GraphViewSeriesStyle(0xFFFF00FF, 3), new GraphView.GraphViewData[0]);

        pressure2GraphViewSeries = new GraphViewSeries(PicoUiCatalog.text(this, "Pressure 2", "לחץ 2"), new GraphViewSeries.GraphViewSeriesStyle(0xFF34B14A, 3), new GraphView.GraphViewData[0]);

        pressure3GraphViewSeries = new GraphViewSeries(PicoUiCatalog.text(this, "Pressure 3", "לחץ 3"), new GraphViewSeries.GraphViewSeriesStyle(0xFF617D8A, 3), new GraphView.GraphViewData[0]);

        resGraphViewSeries = new GraphViewSeries(PicoUiCatalog.text(this, "Resistance", "התנגדות"), new GraphViewSeries.GraphViewSeriesStyle(0xFFFF8080, 3), new GraphView.GraphViewData[0]);

        res2GraphViewSeries = new GraphViewSeries(PicoUiCatalog.text(this, "Resistance 2", "התנגדות 2"), new GraphViewSeries.GraphViewSeriesStyle(0xFF87BEDB, 3), new GraphView.GraphViewData[0]);

        // Offsets from 0 to 110 set the lines slightly apart; 1700 plus 110 stays under
        // MAX_Y_RANGE.
        bvpLineElement = new GraphElement(bvpGraphViewSeries, 0);
        respLineElement = new GraphElement(respGraphViewSeries, 10);
        resp2LineElement = new GraphElement(resp2GraphViewSeries, 20);
        bphegLineElement = new GraphElement(bphegGraphViewSeries, 30);
        pressureLineElement = new GraphElement(pressureGraphViewSeries, 40);
        pressure2LineElement = new GraphElement(pressure2GraphViewSeries, 50);
        pressure3LineElement = new GraphElement(pressure3GraphViewSeries, 60);
        resLineElement = new GraphElement(resGraphViewSeries, 80);
        res2LineElement = new GraphElement(res2GraphViewSeries, 90);
        gsrLineElement = new GraphElement(gsrGraphViewSeries, 100);
        tempLineElement = new GraphElement(tempGraphViewSeries, 110);

        initHrvGraph();
    }

    /**
     * Configures the HRV LineChart: touch off, no description or right axis, a fixed 0..200 left
     * axis with hidden labels, a 50-unit bottom offset holding the legend, and a visible X range
     * taken from samples_in_hrv at this moment.
     */
    void initHrvGraph(){
        hrvChartView = (LineChart) findViewById(R.id.hrvChart);

        int plotMargin = 50;
        hrvChartView.setViewPortOffsets(0, 0, 0, plotMargin);
        hrvChartView.setBackgroundColor(Color.WHITE);
        hrvChartView.setDrawGridBackground(false);

        // disable description text
        hrvChartView.getDescription().setEnabled(false);

        // disable touch gestures
        hrvChartView.setTouchEnabled(false);

        // disable dragging, enable scaling
        hrvChartView.setDragEnabled(false);
        hrvChartView.setScaleEnabled(true);

        hrvChartView.setPinchZoom(true);

        hrvChartView.getAxisRight().setEnabled(false);

        hrvChartView.setNoDataText(getString(R.string.no_hrv_data_available));
        hrvChartView.setVisibleXRangeMaximum(samples_in_hrv);

        //Y-axis style
        YAxis leftAxis = hrvChartView.getAxisLeft();
        leftAxis.setAxisMaximum(MAX_HRV_Y);
        leftAxis.setAxisMinimum(0);
        leftAxis.setTextSize(0);
        leftAxis.setDrawTopYLabelEntry(false);
        leftAxis.setDrawLabels(false);

        //legend Style
        Legend l = hrvChartView.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
    }

    /**
     * Top of the HRV chart's Y axis; percentages are scaled into this range.
     */
    final int MAX_HRV_Y = 200;
    // history of the HRV series values
    ArrayList<Integer> hrValues = new ArrayList<Integer>();
    ArrayList<Integer> vlfValues = new ArrayList<Integer>();
    ArrayList<Integer> lfValues = new ArrayList<Integer>();
    ArrayList<Integer> hfValues = new ArrayList<Integer>();
    ArrayList<Integer> calmValues = new ArrayList<Integer>();
    /**
     * X position of the next HRV point; updateHrvGraph restarts it from 0 on every call and leaves
     * it at the number of points drawn.
     */
    int hrvX = 0;
    /**
     * Appends one HRV reading to the histories and rebuilds all five data sets from the trailing
     * window. VLF, LF and HF are drawn as stacked filled bands in percent: vlf 20, lf 30, hf 50
     * give band tops 40, 100 and 200, a stress label of 50 and a calm value of 30 / 50 * 5 = 3.
     */
    void updateHrvGraph(int _hr,int vlf,int lf,int hf) {
        //Don't redraw if the pane is removed
        if( ! m_bShowHrvChart )
            return;

        // Heart-rate extremes only widen during the activity; the first reading sets both, leaving
        // a range of 0, which is replaced by 100 so the scaling below does not divide by zero.
        if (_hr<MIN_HR)
            MIN_HR = _hr;
        if (MAX_HR<_hr)
            MAX_HR = _hr;
        int hr_range = MAX_HR-MIN_HR;
        if (hr_range==0)
            hr_range=100;
        hrValues.add(_hr);
        vlfValues.add(vlf * MAX_HRV_Y / 100);
        lfValues.add((vlf + lf) * MAX_HRV_Y / 100);
        hfValues.add(MAX_HRV_Y);
        // hf of 0 makes the double division infinite, which casts to Integer.MAX_VALUE, or NaN
        // when lf is also 0, which casts to 0.
        calmValues.add((int) ((lf / (double) hf) * 5));
        //----------------------make set for every series of data points----------------------------------------------------------------------
        LineDataSet dSet_vlfValues;
        dSet_vlfValues = new LineDataSet(null, getString(R.string.chart_thoughts, String.valueOf(vlf)));
        dSet_vlfValues.setCubicIntensity(0.2f);
        dSet_vlfValues.setDrawFilled(true);
        dSet_vlfValues.setDrawCircles(false);
        dSet_vlfValues.setLineWidth(0f);
        dSet_vlfValues.setCircleRadius(4f);
        dSet_vlfValues.setColor(0xFFCCCDFF);
        dSet_vlfValues.setFillColor(0xFFCCCDFF);
        dSet_vlfValues.setFillAlpha(255);
        dSet_vlfValues.setDrawValues(false);

        LineDataSet dSet_lfValues;
        dSet_lfValues = new LineDataSet(null, getString(R.string.chart_relax, String.valueOf(lf)));
        dSet_lfValues.setCubicIntensity(0.2f);
        dSet_lfValues.setDrawFilled(true);
        dSet_lfValues.setDrawCircles(false);
        dSet_lfValues.setLineWidth(0f);
        dSet_lfValues.setColor(0xFFCDFFCC);
        dSet_lfValues.setFillColor(0xFFCDFFCC);
        dSet_lfValues.setFillAlpha(255);
        dSet_lfValues.setDrawValues(false);

        LineDataSet dSet_hfValues ;
        dSet_hfValues = new LineDataSet(null, getString(R.string.chart_stress, String.valueOf(100 - lf - vlf)));
        dSet_hfValues.setCubicIntensity(0.2f);
        dSet_hfValues.setDrawFilled(true);
        dSet_hfValues.setDrawCircles(false);
        dSet_hfValues.setLineWidth(0f);
        dSet_hfValues.setColor(0xFFFFCDD0);
        dSet_hfValues.setFillColor(0xFFFFCDD0);
        dSet_hfValues.setFillAlpha(255);
        dSet_hfValues.setDrawValues(false);

        LineDataSet dSet_calmValues = new LineDataSet(null, getString(R.string.chart_calm, String.valueOf((int) ((lf / (double) hf) * 5))));
        dSet_calmValues.setCubicIntensity(0.2f);
        dSet_calmValues.setDrawCircles(false);
        dSet_calmValues.setLineWidth(1f);
        dSet_calmValues.setColor(Color.BLACK);
        dSet_calmValues.setDrawFilled(false);
        dSet_calmValues.setDrawValues(false);

        LineDataSet dSet_HR = new LineDataSet(null, getString(R.string.chart_hr, String.valueOf(_hr)));
        dSet_HR.setAxisDependency(YAxis.AxisDependency.LEFT);
        dSet_HR.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        dSet_HR.setCubicIntensity(0.2f);
        dSet_HR.setDrawCircles(false);
        dSet_HR.setLineWidth(1f);
        dSet_HR.setColor(Color.BLUE) ;
        dSet_HR.setDrawFilled(false);
        dSet_HR.setDrawValues(false);
        //---------------------------------------------------------------------------------------

        //add data to set
        int total = 0;
        // Draws at most the last samples_in_hrv + 10 readings: 20 when samples_in_hrv is 10.
        int sz = hrValues.size();
        if( (samples_in_hrv+10) < sz ) {
            total = sz - (samples_in_hrv+10) ;
            hrvX-=(samples_in_hrv+10);
        } else {
            hrvX -= sz;
            total = 0;
        }
        if( hrvX < 0 )
            hrvX = 0;
        for (int i=total; i<sz; i++){
            int hf_val = hfValues.get(i);
            dSet_hfValues.addEntry(new Entry(hrvX, hf_val));

            int lf_val = lfValues.get(i);
            dSet_lfValues.addEntry(new Entry(hrvX, lf_val));
            int vl_val = vlfValues.get(i);
            dSet_vlfValues.addEntry(new Entry(hrvX, vl_val));
            int calm_val = calmValues.get(i);
            dSet_calmValues.addEntry(new Entry(hrvX,calm_val));
            int hr_val = hrValues.get(i);
            int hr_dis = hr_val-MIN_HR;
            // Maps heart rate into 2..192 relative to the extremes seen so far: with extremes 60
            // and 100, a rate of 80 plots at 2 + 20 * 190 / 40 = 97.
            int hr_int = 2+hr_dis*(MAX_HRV_Y-10)/hr_range; //sticks to bottom
            dSet_HR.addEntry(new Entry(hrvX, hr_int));

            hrvX++;
        }

        //make a LineData with data of current DataSet X
        LineData data1 = new LineData(dSet_hfValues, dSet_lfValues , dSet_vlfValues, dSet_calmValues, dSet_HR);
        //render the graph
        hrvChartView.setData(data1);
        // LineData received the sets as hf, lf, vlf, calm, HR; sets drawn later cover earlier
        // ones, so the full-height hf band sits underneath and the lower lf and vlf tops show as
        // stripes above it.
        hrvChartView.notifyDataSetChanged();
        // Scrolls so the newest point is in view.
        hrvChartView.moveViewToX(hrvX);

    }
    boolean m_bTriggerByHrv = false;
    Random rand = new Random();
    /**
     * Running heart-rate extremes; starting at 0 and 200 lets the first reading replace both.
     */
    int MAX_HR = 0;
    int MIN_HR = 200;
    int m_nCounter=0;

    /**
     * Opens the reader for the current mode. For the USB reader the shared serial and chip id are
     * cleared before opening, and a toast warns when no device is attached; opening still goes
     * ahead, and onAttached opens it again when a device appears.
     */
    private void startUsbController() {
        if (G.simulating) {
            m_deviceController = new SimulatedDeviceController(this, this);
            m_deviceController.openDevice();
        } else if (G.use_ble_reader) {
            Log.i("GreenHouse","open ble reader");

            m_deviceController = new BleDeviceController(this,this);
            ((BleDeviceController) m_deviceController).m_activity = this;
            m_deviceController.openDevice();
        } else {
            m_deviceController = new BfaDeviceController(this,this);
            G.bfa_reader_serial_no = 0;
            Arrays.fill( G.bfa_chip_id, (byte) 0 );
            m_deviceController.openDevice();

            boolean ret = BfaDeviceController.isBfaDeviceConnected(this);
            if (ret == false){
                Toast.makeText(this, getString(R.string.no_device_connected_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a blinking red label only in simulation mode.
     */
    private void configureDemoModeLabel() {
        if (G.simulating && demoModeLabel != null) {
            demoModeLabel.setTextColor(Color.RED);
            demoModeLabel.setVisibility(View.VISIBLE);
            startDemoModeBlinking();
        } else if (demoModeLabel != null) {
            demoModeLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Removes any earlier blink loop before starting a new one, so one loop toggles the label
     * every 500 ms; it stops reposting once simulation mode is off.
     */
    private void startDemoModeBlinking() {
        if (handler != null && demoBlinkRunnable != null) {
            handler.removeCallbacks(demoBlinkRunnable);
        }
        demoModeLabel.setVisibility(View.VISIBLE);
        demoBlinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (demoModeLabel != null && G.simulating && handler != null) {
                    demoModeLabel.setVisibility(demoModeLabel.getVisibility() == View.VISIBLE
                            ? View.INVISIBLE : View.VISIBLE);
                    handler.postDelayed(this, 500);
                }
            }
        };
        handler.postDelayed(demoBlinkRunnable, 500);
    }

    private void stopDemoModeBlinking() {
        if (handler != null && demoBlinkRunnable != null) {
            handler.removeCallbacks(demoBlinkRunnable);
            demoBlinkRunnable = null;
        }
        if (demoModeLabel != null) {
            demoModeLabel.setVisibility(View.GONE);
        }
    }

    private void showDailog(String tag, String message){
        DialogUtil.createDialog(tag, message, this).show();
    }

    /**
     * Turns a raw BVP value into a display value between 2 and 100. Once enough samples exist, the
     * baseline moves 1 per sample toward the window minimum less 100, and the divider moves 0.1
     * per sample toward (window maximum + 100 - baseline) / 100.
     */
    private void processRawBvp(int value) {

        _dynRangeValues[_dynRabgePos] = value;
        if (++_dynRabgePos >= 180)
        {
            _dynRangeReady = true;
            _dynRabgePos = 0;
        }

        // Adaptation starts after 120 samples and uses the whole ring once it has wrapped.
        // minElement and maxElement read only the first len entries: pos - 1 of them before the
        // wrap, all 180 after.
        if (_dynRangeReady || (_dynRabgePos >= 120))
        {
            int len = _dynRabgePos - 1;
            if (_dynRangeReady)
                len = 180;
            int range_min = minElement(_dynRangeValues, len);
            int range_max = maxElement(_dynRangeValues, len);

            if ((range_max - range_min < 2) && server)
                return; //skip frame

            // Baseline example: window minimum 1600 with baseline 1400 is 100 above the target, so
            // the baseline rises by 1 this sample.
            if ((range_min - 100) - _dynamicSubstructor > 0)
                _dynamicSubstructor++;
            else if ((range_min - 100) - _dynamicSubstructor < 0)
                _dynamicSubstructor--;

            // Divider example: maximum 2100 and baseline 1400 give a target of 8.0, so a divider
            // of 10 drops to 9.9.
            if ((range_max + 100 - _dynamicSubstructor) / 100.0f > _dynamicDivider)
                _dynamicDivider += 0.1;
            else if ((range_max + 100 - _dynamicSubstructor) / 100.0f < _dynamicDivider)
                _dynamicDivider -= 0.1;
        }
        // Display value before the direction check: (1900 - 1400) / 10 = 50, truncated toward
        // zero.
        int newRawBVP = (int)(value / _dynamicDivider - _dynamicSubstructor / _dynamicDivider);
        // The display may not move against the raw signal: if raw fell but the scaled value rose,
        // it steps 1 below the last display value instead, and the reverse for a rise; an
        // unchanged raw value repeats the last display value.
        if (_dynamicOldRawBVP > value)
        {
            if (_dynamicOldBVP < newRawBVP)
                newRawBVP = _dynamicOldBVP - 1;
        }
        else if (_dynamicOldRawBVP < value)
        {
            if (_dynamicOldBVP > newRawBVP)
                newRawBVP = _dynamicOldBVP + 1;
        }
        else
            newRawBVP = _dynamicOldBVP;

        // Clamps to 2..100 after the direction check, so even a forced step cannot leave this
        // range.
        if (newRawBVP < 2)
            newRawBVP = 2;
        else if (newRawBVP > 100)
            newRawBVP = 100;

        _dynamicOldRawBVP = value;
        _dynamicOldBVP = newRawBVP;

        _rawBvp[_posInData] = (short)(value);
        _bvp[_posInData] = (short)newRawBVP; // display value , 100(Y)
    }

   /**
    * Every 60th chart update, adopts a viewport width the user set by zooming the graph:
    * samples_in_bvp, the text field and samples_in_hrv all follow it.
    */
   void checkSampleChange(){
        if ((++m_nCounter) % (60) != 0)
            return;
        int mvs = (int)graphView.getViewportSize();
        if (mvs-samples_in_bvp == 0)
            return;
        if (m_bTriggerByHrv){
            m_bTriggerByHrv=false;
            return;
        }

        hrvChartView.getVisibleXRange();
        samples_in_bvp = (int)graphView.getViewportSize();
        et_MaxSampleNumInView.setText( String.valueOf(samples_in_bvp) );
        samples_in_hrv = samples_in_bvp/30;

    }

    private synchronized void reloadPendingDataToGraph(int bvp, int gsr,int respi,
                                                       int resp2,int bpheg,int pressure,
                                                       int temp,
                                                       int _hr,int vlf,int lf,int hf){
        if (!chartsVisible || m_unityXrActive)
            return;
        checkSampleChange();

        /**
         * Call the update method of GraphElement to update the drawing
         */
        bvpLineElement.update(bvp  );
        gsrLineElement.update( gsr );
        bphegLineElement.update( bpheg );
        respLineElement.update( respi );
        resp2LineElement.update( resp2 );
        pressureLineElement.update( pressure );
        tempLineElement.update( temp );

        if ((_hr>0) || (vlf>0) || (hf>0) || (lf>0))
            updateHrvGraph(_hr,vlf,lf,hf);

    }

    /**
     * Runs on the UI thread for one frame: checks for a zoom change, feeds all eleven channel
     * elements, and redraws the HRV chart only when at least one HRV value is positive.
     */
    private void reloadPendingDataToGraph2 (int bvp, int gsr,int respi,int resp2,
                                            int bpheg,int pressure,int pressure2,
                                            int pressure3, int res,int res2,
                                            int temp,
                                            int _hr,int vlf,int lf,int hf) {
        checkSampleChange();

        /**
         * Call the update method of GraphElement to update the drawing
         */
        bvpLineElement.update(bvp);
        gsrLineElement.update(gsr);
        bphegLineElement.update(bpheg);
        resp2LineElement.update(resp2);
        respLineElement.update(respi);
        pressureLineElement.update(pressure);
        pressure2LineElement.update(pressure2);
        pressure3LineElement.update(pressure3);
        resLineElement.update(res);
        res2LineElement.update(res2);
        tempLineElement.update(temp);

        if ((_hr > 0) || (vlf > 0) || (hf > 0) || (lf > 0))
            updateHrvGraph(_hr, vlf, lf, hf);
    }

    /*
    *    Compresses the source array into `threat` values, each the average of an equal chunk.
    */

    private static short [] compressData(int[] vals, int threat) {
        // Integer averages: chunk_len is vals.length / threat, so 60 values into 10 gives chunks
        // of 6, and 6 values summing to 600 become 100. Leftover values are skipped when the
        // length does not divide evenly, averages beyond the short range wrap when cast, and
        // threat above vals.length makes chunk_len 0 and the division throw ArithmeticException.
        int source_len = vals.length;
        int chunk_len = source_len/threat;
        short [] compressedVals  = new short[threat];
        for (int current_target=0; current_target<threat; current_target++) {
            int state = 0;
            for (int current_source = current_target * chunk_len, pos = 0; pos < chunk_len; current_source++, pos++) {
                state +=vals[current_source];
            }
            compressedVals[current_target] = (short)(state/chunk_len);
        }
        return compressedVals;
    }

    /**
     * Minimum of the first len values; a negative len returns 0, and len 0 or 1 returns ar[0].
     */
    private static int minElement(int[] ar, int len) {
        if (len < 0)
            return 0;
        int min = ar[0];

        for(int i = 1; i < len; i++) {
            int a = ar[i];
            if(a < min) min = a;
        }

        return min;
    }

    /**
     * Maximum of the first len values, with the same handling of negative, zero and single-element
     * lengths as minElement.
     */
    private static int maxElement(int[] ar, int len) {
        if (len<0)
            return 0;
        int max = ar[0];

        for(int i = 1; i < len; i++) {
            int a = ar[i];
            if(a > max) max = a;
        }

        return max;
    }

    //-----------------------------------------------------------------------
    //
    //	Device Controller interface methods
    //
    //

    @Override
    public void onDetached() {
        // Device loss. A BLE controller that is still running is closed and reopened; otherwise
        // the session goes to the review. For the other readers a still-connected USB device is
        // reopened, creating a controller if needed, and anything else, simulation included, stops
        // through the review.
        sensorFamily.reset();
        m_runtimeSensorBridge.onDeviceDisconnected("device_detached");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(G.use_ble_reader && m_deviceController instanceof BleDeviceController){
                    if(((BleDeviceController)m_deviceController).m_isRunning){
                        m_deviceController.close();
                        m_deviceController.openDevice();
                    }
                    else{
                        Toast.makeText(BioFeedbackActivity.this, getString(R.string.device_disconnected), Toast.LENGTH_SHORT).show();
                        stopActivity();
                    }

                    return;
                }
                boolean ret = !G.simulating && BfaDeviceController.isBfaDeviceConnected(BioFeedbackActivity.this);
                if (ret){
                    if( m_deviceController == null){
                        m_deviceController = new BfaDeviceController(BioFeedbackActivity.this,BioFeedbackActivity.this);
                    }
                    m_deviceController.openDevice();
                }else{
                    Toast.makeText(BioFeedbackActivity.this, getString(R.string.device_disconnected), Toast.LENGTH_SHORT).show();
                    stopActivity();
                }
            }
        });
    }

    /**
     * Only the USB reader reopens on attach; simulated and BLE readers just pass the event to the
     * bridge.
     */
    @Override
    public void onAttached() {
        // check the device
        // open the controller
        m_runtimeSensorBridge.onDeviceAttached();
        if (!G.simulating && !G.use_ble_reader) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if( m_deviceController == null){
                        m_deviceController = new BfaDeviceController(BioFeedbackActivity.this,BioFeedbackActivity.this);
                    }
                    m_deviceController.openDevice();
                }
            });
        }
      }

    /**
     * While waiting for the first frame, shows the waiting status and restarts the 10 s first-data
     * timeout, so a connect without data ends in the retry prompt.
     */
    @Override
    public void onConnected() {
        m_runtimeSensorBridge.onDeviceConnected();
        if (usbWaiting) runOnUiThread(() -> {
            showUsbStatus(R.string.pico_usb_waiting_data);
            handler.removeCallbacks(usbDataTimeout);
            if (usbWaiting && !m_exitInProgress) handler.postDelayed(usbDataTimeout, SIGNAL_TIMEOUT_MS);
        });
    }

    /**
     * Both permission callbacks only change the status text, and only while waiting for USB data.
     */
    @Override
    public void onPermissionDenied() {
        if (usbWaiting) showUsbStatus(R.string.pico_usb_permission_denied);
    }

    @Override
    public void onPermissionRequested() {
        if (usbWaiting) showUsbStatus(R.string.pico_usb_permission);
    }

    /**
     * Shows a status on the UI thread while still waiting; the retry button appears only for the
     * retry and permission-denied states.
     */
    private void showUsbStatus(final int resourceId) {
        runOnUiThread(() -> {
            if (!usbWaiting || m_exitInProgress || isFinishing()) return;
            calibrationNotice.setText(resourceId);
            usbRetryButton.setVisibility(resourceId == R.string.pico_usb_retry
                    || resourceId == R.string.pico_usb_permission_denied ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Closes and discards the current controller and opens a fresh one; ignored once the session
     * has started or is exiting.
     */
    private void retryUsbInput() {
        if (!usbWaiting || m_exitInProgress || isFinishing()) return;
        handler.removeCallbacks(usbDataTimeout);
        showUsbStatus(R.string.pico_usb_connecting);
        if (m_deviceController != null) m_deviceController.close();
        m_deviceController = null;
        startUsbController();
    }

    /**
     * Cancels the first-data timeout, closes the start gate, drops work still queued on the signal
     * thread and ends that thread; quitSafely stops the looper after messages already due have
     * run.
     */
    private void closeUsbInput() {
        if (handler != null) {
            handler.removeCallbacks(usbDataTimeout);
        }
        synchronized (usbStartGate) {
            usbStartGate.close();
        }
        if (usbSignalHandler != null) {
            usbSignalHandler.removeCallbacksAndMessages(null);
        }
        if (usbSignalThread != null) {
            usbSignalThread.quitSafely();
        }
    }

    /**
     * Runs on the UI thread when the gate reports the first frame. It restarts the session
     * timestamps at this moment, sets the baseline deadline, starts the session, starts the
     * countdown if the screen is visible, and posts the frames the gate held back to the signal
     * thread in the order ready() returns them.
     */
    private void startUsbSessionFromFirstFrame() {
        if (m_exitInProgress || isFinishing() || !usbWaiting) return;
        usbWaiting = false;
        handler.removeCallbacks(usbDataTimeout);
        usbRetryButton.setVisibility(View.GONE);
        long nowMs = SystemClock.elapsedRealtime();
        m_lastTimeStamp = m_startedTime = System.currentTimeMillis();
        calibrationDeadline = nowMs + PicoSessionOptions.baselineSeconds(this) * 1000L;
        // calibrationDeadline is set first so beginTherapyRuntime reuses it for the review window
        // instead of computing its own.
        beginTherapyRuntime();
        if (chartsVisible) calibrationHandler.post(calibrationTick);
        synchronized (usbStartGate) {
            // Draining under the gate lock keeps a concurrent READY offer, which posts inside the
            // same lock, from reaching the signal thread ahead of these frames.
            for (Bundle bundle : usbStartGate.ready()) {
                usbSignalHandler.post(() -> processDecodedSignals(bundle));
            }
        }
    }

    public void writeFile(String info)
    {
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + String.format("/%s" , getString(R.string.app_name) );
        File file = new File( filepath);
        if(  ! file.exists() )
            file.mkdirs();

        file = new File( file, "50HZ.data.txt");
        try {

            FileWriter fw = new FileWriter(file.getAbsoluteFile(),true);
            BufferedWriter bw = new BufferedWriter(fw);
            PrintWriter pw = new PrintWriter(bw);
            pw.println(info);
            pw.close();

        } catch (IOException e) {
            e.printStackTrace();
            PicoRestartCoordinator.request(this, "recording_error");
            System.exit(-1);
        }

    }

    /**
     * Entry point for every decoded frame. In USB mode a copy of the Bundle is offered to the
     * start gate: START makes the UI thread begin the session, READY posts the copy to the signal
     * thread, and any other decision leaves the frame with the gate. Other modes process the frame
     * on the calling thread.
     */
    @Override
    public void onDataReceived2(Bundle bundle) {
        if (usbMode) {
            Bundle copy = new Bundle(bundle);
            synchronized (usbStartGate) {
                PicoUsbStartGate.Offer decision = usbStartGate.offer(copy);
                if (decision == PicoUsbStartGate.Offer.START) {
                    runOnUiThread(this::startUsbSessionFromFirstFrame);
                } else if (decision == PicoUsbStartGate.Offer.READY) {
                    usbSignalHandler.post(() -> processDecodedSignals(copy));
                }
            }
            return;
        }
        processDecodedSignals(bundle);
    }

    /**
     * Handles one frame of a running session: identity capture, runtime host start for BLE,
     * watchdog reset, beat detection, routing to the runtime host or sensor bridge, the local
     * therapy engine, the live-signal supplement and finally updateGraph2.
     */
    private void processDecodedSignals(Bundle bundle) {

        if ((m_exitInProgress) || _sessionStopped) {
            return;
        }

        observeSensorFamily(bundle);

        if (usbMode && bundle.containsKey("bfa_sensor_serial")) {
            usbSensorSerial = bundle.getInt("bfa_sensor_serial");
            byte[] chip = bundle.getByteArray("bfa_sensor_chip");
            // A chip array of any length other than 6 is replaced with six zero bytes, keeping
            // report_reader_sn's six-byte read in bounds.
            usbSensorChip = chip != null && chip.length == 6 ? chip.clone() : new byte[6];
            usbIdentityKnown = true;
        }
        // The first BLE frame with a serial activates the runtime host once, on the UI thread.
        if (bleRuntimeHostPending && bundle.containsKey("bfa_sensor_serial")) {
            bleRuntimeHostPending = false;
            runOnUiThread(() -> { if (!m_exitInProgress && !isFinishing()) activateRuntimeHost(); });
        }

        // Each frame pushes the no-signal timeout another 10 s out.
        resetSignalWatchdog();
        int bvp = bundle.getInt("bfa_data_bvp");
        // Beat detection runs on every frame with the time of the last full batch; a positive hr
        // marks a frame that closed a beat.
        bvpCalcResult res=BvpCalculator.calcBvp(bvp, m_lastTimeStamp - m_startedTime);
        RuntimeHost runtimeHost = m_runtimeHost;
        if (runtimeHost != null && res.hr > 0) {
            // A frame that closes a beat reaches the runtime host with the beat's heart rate, IBI and HRV.
            Map<String, Number> values = LegacyDecodedSensorBridge.decodedValues(bundle);
            values.put("heart_rate", res.hr);
            values.put("ibi_ms", res.ibi);
            values.put("rmssd", res.rmssd);
            runtimeHost.onSensorSample(values, bundle.getLong("bfa_data_time"));
        } else {
            m_runtimeSensorBridge.onDecodedBundle(bundle);
        }
        // Signal quality is reported as good for every frame here; heart rate, HF and VLF come
        // from the beat detector.
        SignalState signalState = new SignalState(
                bundle.getLong("bfa_data_time"),
                G.bfa_reader_serial_no,
                "good",
                bvp,
                bundle.getInt("bfa_data_gsr"),
                bundle.getInt("bfa_data_resp"),
                bundle.getInt("bfa_data_resp2"),
                bundle.getInt("bfa_data_temp"),
                res.hr,
                res.hf,
                res.vlf
        );
        TherapyOutput output = m_therapySessionEngine.update(signalState);
        WorldState worldState = m_worldStateMapper.map(output);
        // Throttled by the seconds counter, not the frame count, so every frame during a
        // qualifying second updates the status.
        if((m_count % 3) == 0){
            updateTherapyStatus(output, worldState);
        }
        if((m_count % 5) == 0){
            Log.i(TAG, "therapy phase=" + output.getCurrentPhaseId()
                    + " calm=" + worldState.getCalmLevel()
                    + " harmony=" + worldState.getHarmonyLevel()
                    + " tension=" + worldState.getTensionLevel()
                    + " warmth=" + worldState.getWarmthLevel());
        }

        final long time = bundle.getLong("bfa_data_time");

        // Each packet becomes a byte length and a Base64 string; a missing packet gives length 0
        // and an empty string.
        m_liveSignalSupplement = new QuestLiveSignalSupplement(
                time,
                bvp,
                bundle.getInt("bfa_data_gsr"),
                bundle.getInt("bfa_data_resp"),
                bundle.getInt("bfa_data_resp2"),
                bundle.getInt("bfa_data_temp"),
                res.hr,
                res.vlf,
                res.lf,
                res.hf,
                res.ibi_up_data == null ? 0 : res.ibi_up_data.length,
                res.hrv_up_data == null ? 0 : res.hrv_up_data.length,
                encodeBase64(res.ibi_up_data),
                encodeBase64(res.hrv_up_data)
        );
        // Before any relay exists the supplement is only kept in the field;
        // flushLiveSignalRelayForUnityLaunch or attachRuntimeOutputConsumer hands it over later.
        if (m_webSocketQuestLiveSignalRelay != null) {
            m_webSocketQuestLiveSignalRelay.updateSupplement(m_liveSignalSupplement);
            if (m_runtimeHost != null && m_runtimeHost.getOutputChannel() != null) {
                m_webSocketQuestLiveSignalRelay.onRuntimeOutput(m_runtimeHost.getOutputChannel().getLatestSnapshot());
            }
        }

        updateGraph2(
                bvp,
                bundle.getInt("bfa_data_gsr"),
                bundle.getInt("bfa_data_resp"),
                bundle.getInt("bfa_data_resp2"),
                bundle.getInt("bfa_data_bpheg"),
                bundle.getInt("bfa_data_pressure"),
                bundle.getInt("bfa_data_pressure2"),
                bundle.getInt("bfa_data_pressure3"),
                bundle.getInt("bfa_data_co2"),
                bundle.getInt("bfa_data_res"),
                bundle.getInt("bfa_data_res2"),
                bundle.getInt("bfa_data_temp"),
                bundle.getLong("bfa_data_time"),
                res.hr, res.vlf, res.lf, res.hf,
                res.ibi_up_data, res.hrv_up_data
        );
    }

    /**
     * observed is true only when the serial and all eight channel keys are present; missing keys
     * are still read, as 0, since Bundle.getInt defaults to 0. Non-USB modes, simulation included,
     * report as BLE, and simulated frames carry false for the real-device flag.
     */
    private void observeSensorFamily(Bundle b) {
        boolean observed = b.containsKey("bfa_sensor_serial") && b.containsKey("bfa_data_bvp")
                && b.containsKey("bfa_data_gsr") && b.containsKey("bfa_data_resp")
                && b.containsKey("bfa_data_resp2") && b.containsKey("bfa_data_temp")
                && b.containsKey("bfa_data_pressure") && b.containsKey("bfa_data_pressure2")
                && b.containsKey("bfa_data_pressure3");
        sensorFamily.add(
                usbMode ? PicoSensorFamily.Transport.USB : PicoSensorFamily.Transport.BLE,
                b.getInt("bfa_sensor_serial"),
                SystemClock.elapsedRealtime(),
                !G.simulating,
                observed,
                b.getInt("bfa_data_bvp"),
                b.getInt("bfa_data_gsr"),
                b.getInt("bfa_data_resp"),
                b.getInt("bfa_data_resp2"),
                b.getInt("bfa_data_temp"),
                b.getInt("bfa_data_pressure"),
                b.getInt("bfa_data_pressure2"),
                b.getInt("bfa_data_pressure3"));
    }

    /**
     * Before the session starts this only offers the retry; afterwards the session ends completely
     * with a message, without the review.
     */
    @Override
    public void onNoData() {
        sensorFamily.reset();
        if (usbWaiting) {
            showUsbStatus(R.string.pico_usb_retry);
            return;
        }
        m_runtimeSensorBridge.onNoData();
        stopActivity("no_signal", false, getString(R.string.no_ble_data_exit));
    }

    /**
     * Used both for the first-data timeout and for the no-signal watchdog.
     */
    private static final long SIGNAL_TIMEOUT_MS = 10000L;
    private Runnable signalTimeoutRunnable;

    /**
     * Builds the timeout runnable once and arms it; if no frame rearms it within 10 s, the session
     * ends completely with a message.
     */
    private void startSignalWatchdog() {
        if (handler == null) {
            return;
        }
        if (signalTimeoutRunnable == null) {
            signalTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (_sessionStopped || isFinishing()) {
                        return;
                    }
                    stopActivity("no_signal_timeout", false, getString(R.string.no_ble_data_exit));
                }
            };
        }
        resetSignalWatchdog();
    }

    /**
     * Rearms the timeout; does nothing before the watchdog exists or after the session has
     * stopped.
     */
    private void resetSignalWatchdog() {
        if (handler == null || signalTimeoutRunnable == null || _sessionStopped) {
            return;
        }
        handler.removeCallbacks(signalTimeoutRunnable);
        handler.postDelayed(signalTimeoutRunnable, SIGNAL_TIMEOUT_MS);
    }

    private void stopSignalWatchdog() {
        if (handler != null && signalTimeoutRunnable != null) {
            handler.removeCallbacks(signalTimeoutRunnable);
        }
    }

    private void attemptUsbRecovery() {
        if (m_usbReconnectInProgress) {
            return;
        }
        m_usbReconnectInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        Thread.sleep(1200);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            if (BfaDeviceController.isBfaDeviceConnected(BioFeedbackActivity.this)) {
                                if (m_deviceController == null) {
                                    m_deviceController = new BfaDeviceController(BioFeedbackActivity.this, BioFeedbackActivity.this);
                                }
                                m_deviceController.openDevice();
                            } else {
                                Toast.makeText(BioFeedbackActivity.this, getString(R.string.device_disconnected), Toast.LENGTH_SHORT).show();
                                stopActivity();
                            }
                        }
                    });
                } finally {
                    m_usbReconnectInProgress = false;
                }
            }
        }, "PriroNoUsbRecovery").start();
    }

    /**
     * Starts the session once; later calls return while it runs. Fetches media settings, sets the
     * wall-clock start, starts the therapy engine and runtime host, opens a reader if none is
     * open, sends the start message, schedules the deadline, begins the review and telemetry, and
     * starts the watchdog and session clock.
     */
    private void beginTherapyRuntime() {
        if (!_sessionStopped) {
            return;
        }
        _sessionStopped = false;
        requestSessionMediaConfiguration();
        m_count = 0;
        // This is the wall-clock session start. It is used for sessionMs in updateGraph2 and sent
        // to Unity as prirono_session_started_ms.
        G.session_counter = System.currentTimeMillis();
        if (m_SessionCounter != null) {
            m_SessionCounter.setText("00:00:00");
        }
        m_therapySessionEngine.start();
        // A BLE reader's serial comes with its first frame, which starts the host
        // (processDecodedSignals), as the first USB frame does.
        bleRuntimeHostPending = G.use_ble_reader && !G.simulating;
        // Sessions other than a real BLE reader activate the host now.
        if (!bleRuntimeHostPending) activateRuntimeHost();

        // For simulated and BLE sessions no controller exists yet at this point, so the reader is
        // opened here.
        if (m_deviceController == null) {
            startUsbController();
        }

        // The session comment is cleared after sending, so it goes with one start message only.
        if(tcpSocketTask!=null){
            ProtocolMessage message = ProtocolMessage.createSessionStartedMessageWithComment( m_lastTimeStamp - m_startedTime, G.picoSessionComment );
            G.picoSessionComment = "";
            tcpSocketTask.send(message);
        }

        // Runs on the timer's daemon thread at the deadline and hands over to the review on the UI
        // thread; a maximum of 1800 s fires after 1,800,000 ms, and a maximum of 0 or less fires
        // at once.
        Runnable sessionExpired = () -> {
            if (!isFinishing()) runOnUiThread(BioFeedbackActivity.this::requestTrainingReview);
        };
        runnable = sessionExpired;
        sessionDeadlineTimer = new Timer("PicoSessionDeadline", true);
        long nowMs = SystemClock.elapsedRealtime();
        sessionDeadlineElapsedMs = nowMs
                + Math.max(0L, G.max_session_length * 1000L);
        long baselineMs = PicoSessionOptions.baselineSeconds(this) * 1000L;
        // Reuses the deadline startUsbSessionFromFirstFrame set, otherwise the baseline starts
        // now. The review window begins baselineMs before the deadline: a 60 s baseline ending at
        // 1,000,000 begins at 940,000.
        long baselineDeadline = calibrationDeadline > 0L
                ? calibrationDeadline
                : nowMs + baselineMs;
        if (calibrationDeadline == 0L) calibrationDeadline = baselineDeadline;
        PicoTrainingReviewSession.begin(baselineDeadline - baselineMs,
                baselineDeadline, sessionDeadlineElapsedMs, G.simulating);
        captureReviewIdentity();
        sessionDeadlineTimer.schedule(new TimerTask() {
            @Override public void run() { sessionExpired.run(); }
        }, Math.max(0L, G.max_session_length * 1000L));
        startSignalWatchdog();

        // Ticks every second from now and updates the clocks on the UI thread; formatting happens
        // before the increment, so the first tick shows 00:00:00, and m_count 3725 shows 01:02:05.
        m_SessionClockTimer = new java.util.Timer();
        TimerTask m_SessionClockTimerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String str = String.format("%02d:%02d:%02d", m_count / 3600,
                                m_count % 3600 / 60, m_count % 3600 % 60);

                        m_count++;
                        if (m_SessionCounter != null) {
                            m_SessionCounter.setText(String.valueOf(str));
                        }
                        if (m_ImmersiveTimer != null) {
                            m_ImmersiveTimer.setText(String.valueOf(str));
                        }
                    }
                });
            }
        };
        m_SessionClockTimer.schedule(m_SessionClockTimerTask, 0, 1000);
    }

    /**
     * Refreshes the protocol, phase, guidance and world-state texts on the UI thread, with
     * placeholders for null values, and then the sanctuary visuals; underscores in guidance become
     * spaces.
     */
    private void updateTherapyStatus(final TherapyOutput output, final WorldState worldState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_ProtocolName != null && m_protocolDefinition != null) {
                    m_ProtocolName.setText(getString(R.string.protocol_label, m_protocolDefinition.getName()));
                }
                if (m_PhaseName != null) {
                    String phase = output != null && output.getCurrentPhaseId() != null ? output.getCurrentPhaseId() : getString(R.string.phase_preparation);
                    m_PhaseName.setText(getString(R.string.phase_label, phase));
                }
                if (m_Guidance != null) {
                    String guidance = output != null && output.getGuidancePrompt() != null ? output.getGuidancePrompt().replace('_', ' ') : getString(R.string.guidance_default_preparing);
                    m_Guidance.setText(getString(R.string.guidance_label, guidance));
                }
                if (m_WorldState != null) {
                    if (worldState == null) {
                        m_WorldState.setText(getString(R.string.world_state_empty));
                    } else {
                        // Locale.US keeps the number format independent of the app language.
                        m_WorldState.setText(String.format(
                                Locale.US,
                                getString(R.string.world_state_format),
                                worldState.getCalmLevel(),
                                worldState.getHarmonyLevel(),
                                worldState.getTensionLevel(),
                                worldState.getWarmthLevel()));
                    }
                }
                updateSanctuaryExperience(output, worldState);
            }
        });
    }

    /**
     * Configures the scene WebView like the content one but with a transparent background; the
     * loaded flag is set when a page finishes.
     */
    private void initImmersiveSceneWebView() {
        if (m_ImmersiveSceneWebView == null) {
            return;
        }

        WebSettings webSettings = m_ImmersiveSceneWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        m_ImmersiveSceneWebView.setBackgroundColor(Color.TRANSPARENT);
        m_ImmersiveSceneWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                m_immersiveSceneLoaded = true;
            }
        });
    }

    /**
     * Loads the bundled scene page on demand unless a load has already finished.
     */
    private void ensureImmersiveSceneLoaded() {
        if (m_ImmersiveSceneWebView == null || m_immersiveSceneLoaded) {
            return;
        }
        m_ImmersiveSceneWebView.loadUrl("file:///android_asset/immersive_sanctuary.html");
    }

    /**
     * Calls the page's updateSceneState with four values to four decimals, only if the page
     * defines it. Locale.US keeps the decimal point, so 0.5 is sent as 0.5000 in any language.
     */
    private void updateImmersiveSceneState(float calm, float harmony, float tension, float warmth) {
        if (m_ImmersiveSceneWebView == null) {
            return;
        }

        ensureImmersiveSceneLoaded();
        String script = String.format(
                Locale.US,
                "window.updateSceneState && window.updateSceneState(%.4f, %.4f, %.4f, %.4f);",
                calm,
                harmony,
                tension,
                warmth
        );
        m_ImmersiveSceneWebView.evaluateJavascript(script, null);
    }

    /**
     * Clamps the four world levels to 0..1, using 0 when there is no world state, and maps them to
     * the card's mood text, balance percentages, orb scale, opacity and colours, and background
     * tints. Mood checks tension first: tension 0.6 shows the steady text whatever calm is.
     */
    private void updateSanctuaryExperience(TherapyOutput output, WorldState worldState) {
        final float calm = worldState != null ? clamp01((float) worldState.getCalmLevel()) : 0.0f;
        final float harmony = worldState != null ? clamp01((float) worldState.getHarmonyLevel()) : 0.0f;
        final float tension = worldState != null ? clamp01((float) worldState.getTensionLevel()) : 0.0f;
        final float warmth = worldState != null ? clamp01((float) worldState.getWarmthLevel()) : 0.0f;

        if (m_SanctuaryMood != null) {
            String mood;
            if (tension > 0.55f) {
                mood = getString(R.string.sanctuary_mood_steady);
            } else if (calm > 0.7f && harmony > 0.6f) {
                mood = getString(R.string.sanctuary_mood_opening);
            } else if (warmth > 0.55f) {
                mood = getString(R.string.sanctuary_mood_warmth);
            } else {
                mood = getString(R.string.sanctuary_mood_settling);
            }
            m_SanctuaryMood.setText(mood);
        }

        if (m_SanctuaryBalance != null) {
            m_SanctuaryBalance.setText(String.format(
                    Locale.US,
                    getString(R.string.sanctuary_balance_format),
                    Math.round(calm * 100.0f),
                    Math.round(harmony * 100.0f),
                    Math.round(warmth * 100.0f)
            ));
        }

        if (m_SanctuaryOrb != null) {
            // Orb scale example: calm 0.5, warmth 0.2, tension 0.1 give 0.88 + 0.12 + 0.036 - 0.01
            // = 1.026; opacity runs from 0.72 to 0.94 with harmony.
            float scale = 0.88f + (0.24f * calm) + (0.18f * warmth) - (0.10f * tension);
            m_SanctuaryOrb.setScaleX(scale);
            m_SanctuaryOrb.setScaleY(scale);
            m_SanctuaryOrb.setAlpha(0.72f + (0.22f * harmony));
            if (m_SanctuaryOrb.getBackground() instanceof GradientDrawable) {
                // mutate gives this view its own drawable state, so recolouring does not change
                // other views built from the same resource.
                GradientDrawable orbBackground = (GradientDrawable) m_SanctuaryOrb.getBackground().mutate();
                int calmColor = Color.parseColor("#35A79B");
                int warmColor = Color.parseColor("#E3B666");
                // The blend weighs warmth more than calm: calm 1 with warmth 0 gives 0.20, warmth
                // 1 alone gives 0.55, and blendColors clamps the sum to 1.
                int orbColor = blendColors(calmColor, warmColor, 0.20f * calm + 0.55f * warmth);
                orbBackground.setColor(orbColor);
                orbBackground.setStroke(
                        dpToPx(1),
                        blendColors(Color.parseColor("#8ACFC6"), Color.parseColor("#D7A757"), warmth)
                );
            }
        }

        if (sanctuaryCard != null && sanctuaryCard.getBackground() instanceof GradientDrawable) {
            GradientDrawable cardBackground = (GradientDrawable) sanctuaryCard.getBackground().mutate();
            int baseCard = Color.parseColor("#EEF7F5");
            int warmCard = Color.parseColor("#FFF2D8");
            cardBackground.setColor(blendColors(baseCard, warmCard, 0.10f * calm + 0.45f * warmth));
            cardBackground.setStroke(
                    dpToPx(1),
                    blendColors(Color.parseColor("#B7D8D2"), Color.parseColor("#D9BA76"), warmth)
            );
        }

        if (rootSessionLayout != null) {
            int baseRoot = Color.parseColor("#F4F8F8");
            int warmRoot = Color.parseColor("#FFF8EC");
            rootSessionLayout.setBackgroundColor(blendColors(baseRoot, warmRoot, 0.25f * warmth));
        }

        updateImmersiveSanctuary(output, calm, harmony, tension, warmth);
    }

    /**
     * Immersive counterpart with wider scaling and slightly higher mood thresholds; ends by
     * pushing the same four levels to the scene page.
     */
    private void updateImmersiveSanctuary(TherapyOutput output, final float calm, final float harmony, final float tension, final float warmth) {
        if (m_ImmersiveTitle != null && m_protocolDefinition != null) {
            m_ImmersiveTitle.setText(m_protocolDefinition.getName() + " " + getString(R.string.immersive_title_suffix));
        }

        if (m_ImmersivePhase != null) {
            String phase = output != null && output.getCurrentPhaseId() != null
                    ? output.getCurrentPhaseId().replace('_', ' ')
                    : getString(R.string.phase_preparation);
            m_ImmersivePhase.setText(getString(R.string.phase_label, phase));
        }

        if (m_ImmersiveGuidance != null) {
            String guidance = output != null && output.getGuidancePrompt() != null
                    ? formatGuidancePrompt(output.getGuidancePrompt())
                    : getString(R.string.guidance_breathe_softly);
            m_ImmersiveGuidance.setText(guidance);
        }

        if (m_ImmersiveMood != null) {
            String mood;
            if (tension > 0.58f) {
                mood = getString(R.string.immersive_mood_tense);
            } else if (calm > 0.72f && harmony > 0.65f) {
                mood = getString(R.string.immersive_mood_opening);
            } else if (warmth > 0.58f) {
                mood = getString(R.string.immersive_mood_warmth);
            } else {
                mood = getString(R.string.immersive_mood_settling);
            }
            m_ImmersiveMood.setText(mood);
        }

        if (m_ImmersiveBalance != null) {
            m_ImmersiveBalance.setText(String.format(
                    Locale.US,
                    getString(R.string.immersive_balance_format),
                    Math.round(calm * 100.0f),
                    Math.round(harmony * 100.0f),
                    Math.round(warmth * 100.0f)
            ));
        }

        if (m_ImmersiveOrbLarge != null) {
            // Scale runs from 0.64 with full tension and nothing else, up to 1.38 with full calm
            // and warmth and no tension.
            float scale = 0.78f + (0.34f * calm) + (0.26f * warmth) - (0.14f * tension);
            m_ImmersiveOrbLarge.setScaleX(scale);
            m_ImmersiveOrbLarge.setScaleY(scale);
            m_ImmersiveOrbLarge.setAlpha(0.76f + (0.20f * harmony));
            if (m_ImmersiveOrbLarge.getBackground() instanceof GradientDrawable) {
                GradientDrawable orbBackground = (GradientDrawable) m_ImmersiveOrbLarge.getBackground().mutate();
                int calmColor = Color.parseColor("#2FBCB3");
                int warmColor = Color.parseColor("#F2C36E");
                int orbColor = blendColors(calmColor, warmColor, 0.15f * calm + 0.60f * warmth);
                orbBackground.setColor(orbColor);
                orbBackground.setStroke(
                        dpToPx(2),
                        blendColors(Color.parseColor("#8ACFC6"), Color.parseColor("#F2D39A"), warmth)
                );
            }
        }

        if (m_ImmersiveHalo != null) {
            float haloScale = 0.92f + (0.18f * calm) + (0.22f * harmony);
            m_ImmersiveHalo.setScaleX(haloScale);
            m_ImmersiveHalo.setScaleY(haloScale);
            // Halo alpha example: harmony 1 and tension 0 give 0.78; harmony 0 and tension 1 give
            // 0.22.
            m_ImmersiveHalo.setAlpha(0.40f + (0.38f * harmony) - (0.18f * tension));
        }

        if (m_ImmersiveHorizon != null && m_ImmersiveHorizon.getBackground() instanceof GradientDrawable) {
            GradientDrawable horizonBackground = (GradientDrawable) m_ImmersiveHorizon.getBackground().mutate();
            int calmHorizon = Color.parseColor("#2E7875");
            int warmHorizon = Color.parseColor("#E4B86A");
            horizonBackground.setColor(blendColors(calmHorizon, warmHorizon, 0.10f * calm + 0.45f * warmth));
        }

        if (immersiveSanctuaryLayout != null && immersiveSanctuaryLayout.getBackground() instanceof GradientDrawable) {
            GradientDrawable panelBackground = (GradientDrawable) immersiveSanctuaryLayout.getBackground().mutate();
            int baseColor = Color.parseColor("#123C46");
            int warmTint = Color.parseColor("#4E6274");
            panelBackground.setColor(blendColors(baseColor, warmTint, 0.18f * warmth));
        }

        updateImmersiveSceneState(calm, harmony, tension, warmth);
    }

    /**
     * Turns a prompt id into a sentence: breathe_slowly becomes Breathe slowly. with a final
     * period added when missing; a blank prompt gives the default guidance.
     */
    private String formatGuidancePrompt(String prompt) {
        String cleaned = prompt.replace('_', ' ').trim();
        if (cleaned.length() < 1) {
            return getString(R.string.guidance_breathe_softly);
        }
        cleaned = Character.toUpperCase(cleaned.charAt(0)) + cleaned.substring(1);
        return cleaned.endsWith(".") ? cleaned : cleaned + ".";
    }

    /**
     * Switches between the immersive panel and the normal controls and charts; entering also loads
     * the scene page and hides the content WebView, which leaving does not show again.
     */
    private void setImmersiveMode(boolean enabled) {
        m_isImmersiveMode = enabled;

        int panelVisibility = enabled ? View.VISIBLE : View.GONE;
        int immersiveVisibility = enabled ? View.GONE : View.VISIBLE;

        if (immersiveSanctuaryLayout != null) {
            immersiveSanctuaryLayout.setVisibility(panelVisibility);
        }
        if (enabled) {
            ensureImmersiveSceneLoaded();
        }
        if (sensorToggleRow != null) {
            sensorToggleRow.setVisibility(immersiveVisibility);
        }
        if (controlRow != null) {
            controlRow.setVisibility(immersiveVisibility);
        }
        if (sanctuaryCard != null) {
            sanctuaryCard.setVisibility(immersiveVisibility);
        }
        if (findViewById(R.id.therapyStatusLayout) != null) {
            findViewById(R.id.therapyStatusLayout).setVisibility(immersiveVisibility);
        }
        if (graphLayoutBVP != null) {
            graphLayoutBVP.setVisibility(immersiveVisibility);
        }
        if (enabled && webView != null) {
            webView.setVisibility(View.GONE);
        }
    }

    /**
     * Linear blend per colour channel; alpha is dropped, so the result is opaque. Black to white
     * at 0.5 gives 127 in each channel, since the cast truncates 127.5.
     */
    private int blendColors(int from, int to, float factor) {
        float t = clamp01(factor);
        int fromRed = Color.red(from);
        int fromGreen = Color.green(from);
        int fromBlue = Color.blue(from);
        int toRed = Color.red(to);
        int toGreen = Color.green(to);
        int toBlue = Color.blue(to);

        int red = (int) (fromRed + ((toRed - fromRed) * t));
        int green = (int) (fromGreen + ((toGreen - fromGreen) * t));
        int blue = (int) (fromBlue + ((toBlue - fromBlue) * t));
        return Color.rgb(red, green, blue);
    }

    /**
     * Rounds to the nearest pixel with a floor of 1: 1 dp at density 2.75 gives 3.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.max(1, Math.round(dp * density));
    }

    private void showQuestApiProvisioningDialog() {
        QuestApiProvisioningUi.showProvisioningDialog(this, m_questApiHealthChecker);
    }

    public SensorBridge getRuntimeSensorBridge() {
        return m_runtimeSensorBridge;
    }

    /**
     * Builds and starts the runtime host when an endpoint is configured; without a valid one it
     * returns and the local session continues. The presentation pipeline is attached before
     * initialize and startSession are queued on the executor; if either throws, the UI thread
     * detaches the pipeline and clears the field, but only if this host is still the current one.
     */
    private void activateRuntimeHost() {
        try {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            SharedPrefsOrchestrationConfigProvider configProvider =
                    new SharedPrefsOrchestrationConfigProvider(getApplicationContext());
            RuntimeEndpointConfig endpointConfig = configProvider.resolve();
            Log.i(TAG, "Resolved Quest API mode=" + QuestApiConfigFormatter
                    .describeProvisioningMode(endpointConfig)
                    + " source=" + endpointConfig.getSource()
                    + " base=" + endpointConfig.getOrchestrationBaseUrl());
            Log.i(TAG, "Quest API auth source=" + endpointConfig.getAuthSource()
                    + " enabled=" + endpointConfig.hasAuthHeader()
                    + " transitionFallback=" + endpointConfig.isTransitionFallback());
            if (!endpointConfig.isValid()) {
                Log.w(TAG, "Runtime host activation skipped: Quest API base URL unavailable; continuing BLE/local app flow");
                return;
            }
            if (endpointConfig.isTransitionFallback()) {
                Toast.makeText(
                        this,
                        getString(R.string.quest_runtime_fallback_toast),
                        Toast.LENGTH_SHORT
                ).show();
            }
            BufferedEventUploader uploader = new BufferedEventUploader(
                    new SessionEventUploadMapper(),
                    new FileBackedPendingEventStore(new File(getFilesDir(), "runtime/pending-events.json"))
            );

            m_runtimeHost = new DefaultRuntimeHost(
                    new HttpOrchestrationClient(endpointConfig, 5000L),
                    new FileBackedProtocolCache(new File(getFilesDir(), "runtime/cache")),
                    m_runtimeSensorBridge,
                    new DefaultPhysiologicalStateEngine(),
                    new DefaultTherapeuticStateMachineRuntime(),
                    new DefaultSafetyManagerRuntime(),
                    new DefaultSessionTimelineRecorder(),
                    uploader,
                    endpointConfig
            );
            attachRuntimeOutputConsumer(m_runtimeHost);
            final RuntimeHost host = m_runtimeHost;
            // The host's server calls run on its own thread, in order, never on the UI thread.
            m_runtimeHostExecutor.execute(() -> {
                try {
                    host.initialize(G.g_UsrNum, androidId);
                    // The chip id is read as an unsigned number and printed as 12 uppercase hex
                    // digits with leading zeros.
                    host.startSession("biofeedback", G.bfa_reader_serial_no, String.format("%012X", new BigInteger(1, G.bfa_chip_id)));
                } catch (Exception e) {
                    Log.w(TAG, "Runtime host activation failed; local runtime continues without Quest API lane", e);
                    runOnUiThread(() -> { if (m_runtimeHost == host) { detachRuntimeOutputConsumer(); m_runtimeHost = null; } });
                }
            });
        } catch (Exception e) {
            // Failures while building the host on the UI thread clean up the same way as a failed
            // initialize.
            Log.w(TAG, "Runtime host activation failed; local runtime continues without Quest API lane", e);
            detachRuntimeOutputConsumer();
            m_runtimeHost = null;
        }
    }

    /**
     * Wires a fresh presentation pipeline to the host's output channel, detaching any previous one
     * first so registrations are not doubled. Envelopes fan out to loggers, the monitor, the
     * sandbox host, the envelope consumer and the JSON producer, which feeds the bridge adapter
     * mirroring to a logger and the WebSocket ingress. The live-signal relay subscribes to the
     * channel directly. Each part is wired before it starts, and the consumer host starts last.
     */
    private void attachRuntimeOutputConsumer(RuntimeHost runtimeHost) {
        detachRuntimeOutputConsumer();
        if (runtimeHost == null || runtimeHost.getOutputChannel() == null) {
            return;
        }

        m_presentationConsumerHost = new DefaultPresentationConsumerHost(m_runtimePresentationAdapter);
        m_rendererSandboxHost = new DefaultRendererSandboxHost(new DefaultSandboxPlaceholderRendererMapper());
        m_rendererSandboxHost.addListener(m_rendererSandboxStateLogger);
        m_rendererSandboxHost.start();
        m_unityEnvelopeConsumer = new DefaultUnityEnvelopeConsumer(
                new JsonRoundTripEnvelopeFeed(new DefaultRendererTransportJsonCodec()),
                new DefaultUnityPlaceholderStateMapper()
        );
        m_unityEnvelopeConsumer.subscribe(m_unityPlaceholderStateLogger);
        m_unityEnvelopeConsumer.start();
        m_rendererTransportJsonProducer = new DefaultRendererTransportJsonProducer(
                new DefaultRendererTransportJsonCodec(),
                "android_renderer_mirror_producer"
        );
        m_rendererTransportJsonProducer.subscribe(m_rendererTransportJsonLogger);
        m_webSocketUnityTransportPushIngress = new WebSocketUnityTransportPushIngress(m_localWebSocketServer);
        m_webSocketQuestLiveSignalRelay = new WebSocketQuestLiveSignalRelay(m_localWebSocketServer);
        if (m_liveSignalSupplement != null) {
            m_webSocketQuestLiveSignalRelay.updateSupplement(m_liveSignalSupplement);
        }
        runtimeHost.getOutputChannel().subscribe(m_webSocketQuestLiveSignalRelay);
        m_localAndroidUnityBridgeAdapter = new DefaultLocalAndroidUnityBridgeAdapter(
                new CompositeUnityTransportPushIngressMirror(
                        m_unityTransportPushIngressLogger,
                        m_webSocketUnityTransportPushIngress
                )
        );
        m_rendererTransportJsonProducer.subscribe(m_localAndroidUnityBridgeAdapter);
        m_localAndroidUnityBridgeAdapter.start();
        m_rendererTransportJsonProducer.start();

        m_presentationConsumerHost.addPresentationConsumer(m_runtimePresentationLogger);
        m_presentationConsumerHost.addXrConsumer(m_xrCommandLogger);
        m_presentationConsumerHost.addSerializedXrConsumer(m_serializedXrCommandLogger);
        m_presentationConsumerHost.addSceneControlConsumer(m_sceneControlLogger);
        m_presentationConsumerHost.addEnginePacketConsumer(m_engineCommandLogger);
        m_presentationConsumerHost.addRendererEnvelopeConsumer(m_rendererTransportEnvelopeLogger);
        m_presentationConsumerHost.addRendererEnvelopeConsumer(m_placeholderRendererStateLogger);
        m_presentationConsumerHost.addRendererEnvelopeConsumer(m_placeholderRendererMonitorPresenter);
        m_presentationConsumerHost.addRendererEnvelopeConsumer(m_rendererSandboxHost.getEnvelopeListener());
        m_presentationConsumerHost.addRendererEnvelopeConsumer(m_unityEnvelopeConsumer.getEnvelopeListener());
        m_presentationConsumerHost.addRendererEnvelopeConsumer(m_rendererTransportJsonProducer);
        m_presentationConsumerHost.start(runtimeHost.getOutputChannel());
    }

    /**
     * Unregisters the activity-owned consumers, stops each pipeline part and drops the references;
     * each step is null-checked, so it may run when nothing is attached. The relay unsubscribes
     * only while m_runtimeHost is still set, so callers detach before clearing that field.
     */
    private void detachRuntimeOutputConsumer() {
        if (m_presentationConsumerHost != null) {
            m_presentationConsumerHost.removePresentationConsumer(m_runtimePresentationLogger);
            m_presentationConsumerHost.removeXrConsumer(m_xrCommandLogger);
            m_presentationConsumerHost.removeSerializedXrConsumer(m_serializedXrCommandLogger);
            m_presentationConsumerHost.removeSceneControlConsumer(m_sceneControlLogger);
            m_presentationConsumerHost.removeEnginePacketConsumer(m_engineCommandLogger);
            m_presentationConsumerHost.removeRendererEnvelopeConsumer(m_rendererTransportEnvelopeLogger);
            m_presentationConsumerHost.removeRendererEnvelopeConsumer(m_placeholderRendererStateLogger);
            m_presentationConsumerHost.removeRendererEnvelopeConsumer(m_placeholderRendererMonitorPresenter);
            if (m_rendererSandboxHost != null) {
                m_presentationConsumerHost.removeRendererEnvelopeConsumer(m_rendererSandboxHost.getEnvelopeListener());
            }
            if (m_unityEnvelopeConsumer != null) {
                m_presentationConsumerHost.removeRendererEnvelopeConsumer(m_unityEnvelopeConsumer.getEnvelopeListener());
            }
            if (m_rendererTransportJsonProducer != null) {
                m_presentationConsumerHost.removeRendererEnvelopeConsumer(m_rendererTransportJsonProducer);
            }
            m_presentationConsumerHost.shutdown();
        }
        if (m_rendererSandboxHost != null) {
            m_rendererSandboxHost.removeListener(m_rendererSandboxStateLogger);
            m_rendererSandboxHost.shutdown();
        }
        if (m_unityEnvelopeConsumer != null) {
            m_unityEnvelopeConsumer.unsubscribe(m_unityPlaceholderStateLogger);
            m_unityEnvelopeConsumer.stop();
        }
        if (m_rendererTransportJsonProducer != null) {
            m_rendererTransportJsonProducer.unsubscribe(m_rendererTransportJsonLogger);
            if (m_localAndroidUnityBridgeAdapter != null) {
                m_rendererTransportJsonProducer.unsubscribe(m_localAndroidUnityBridgeAdapter);
            }
            m_rendererTransportJsonProducer.stop();
        }
        if (m_runtimeHost != null && m_runtimeHost.getOutputChannel() != null && m_webSocketQuestLiveSignalRelay != null) {
            m_runtimeHost.getOutputChannel().unsubscribe(m_webSocketQuestLiveSignalRelay);
        }
        if (m_localAndroidUnityBridgeAdapter != null) {
            m_localAndroidUnityBridgeAdapter.stop();
        }
        m_webSocketQuestLiveSignalRelay = null;
        m_webSocketUnityTransportPushIngress = null;
        m_localAndroidUnityBridgeAdapter = null;
        m_rendererTransportJsonProducer = null;
        m_unityEnvelopeConsumer = null;
        m_rendererSandboxHost = null;
        m_presentationConsumerHost = null;
    }

    /**
     * Single-line Base64 without line breaks; null or empty input gives an empty string.
     */
    private static String encodeBase64(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * NaN passes through unchanged, since both comparisons are false for it.
     */
    private float clamp01(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        if (value > 1.0f) {
            return 1.0f;
        }
        return value;
    }
}
