package com.prirono.bio2.runtime.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.prirono.bio2.runtime.model.DeviceConnectionState;
import com.prirono.bio2.runtime.model.PhysiologicalState;
import com.prirono.bio2.runtime.model.ProtocolDefinitionV2;
import com.prirono.bio2.runtime.model.SafetyStatus;
import com.prirono.bio2.runtime.model.SensorFrame;
import com.prirono.bio2.runtime.model.SessionEventRecord;
import com.prirono.bio2.runtime.model.SignalQualityFrame;
import com.prirono.bio2.runtime.model.TherapeuticState;
import com.prirono.bio2.runtime.model.TherapeuticState.StateName;
import com.prirono.bio2.runtime.orchestration.PatientBootstrapPayload;
import com.prirono.bio2.runtime.orchestration.RuntimePayload;
import com.prirono.bio2.runtime.orchestration.SessionEndUpload;
import com.prirono.bio2.runtime.orchestration.SessionEventUpload;
import com.prirono.bio2.runtime.orchestration.SessionStartPayload;
import com.prirono.bio2.runtime.service.OrchestrationClient;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TherapeuticStateMachineTest {

    private static DeviceConnectionState connection(DeviceConnectionState.ConnectionState state) {
        return new DeviceConnectionState(7, state, null, null, 0L, null, null, null, null);
    }

    private static void frame(DefaultRuntimeController controller, SignalQualityFrame.QualityLabel label) {
        SensorFrame frame = new SensorFrame("f", 1L, 1L, null, 42, 7, SensorFrame.SensorFamily.BVP,
                Collections.singletonMap("heart_rate", 72.0), "test", 1, 0L);
        controller.onSensorFrame(frame, new SignalQualityFrame("f", SensorFrame.SensorFamily.BVP, 0L, true,
                0, 0, 0, 0, 1.0, label));
    }

    @Test
    public void controllerDrivesConnectCalibrateBaselinePauseAndSignalLoss() {
        DefaultSessionTimelineRecorder timeline = new DefaultSessionTimelineRecorder();
        DefaultRuntimeController controller = new DefaultRuntimeController(null, null, null,
                new DefaultPhysiologicalStateEngine(), new DefaultTherapeuticStateMachineRuntime(),
                new DefaultSafetyManagerRuntime(), timeline);

        frame(controller, SignalQualityFrame.QualityLabel.GOOD);
        controller.onConnectionStateChanged(connection(DeviceConnectionState.ConnectionState.CONNECTED));
        frame(controller, SignalQualityFrame.QualityLabel.POOR);
        frame(controller, SignalQualityFrame.QualityLabel.GOOD);
        frame(controller, SignalQualityFrame.QualityLabel.GOOD);
        controller.onPause();
        frame(controller, SignalQualityFrame.QualityLabel.GOOD);
        controller.onResume();
        frame(controller, SignalQualityFrame.QualityLabel.GOOD);
        frame(controller, SignalQualityFrame.QualityLabel.LOST);
        frame(controller, SignalQualityFrame.QualityLabel.GOOD);
        controller.onConnectionStateChanged(connection(DeviceConnectionState.ConnectionState.DISCONNECTED));
        frame(controller, SignalQualityFrame.QualityLabel.GOOD);

        List<StateName> states = new ArrayList<>();
        for (SessionEventRecord event : timeline.getRecordedEvents()) {
            if ("state_transition".equals(event.getEventType())) states.add(event.getStateAfter());
        }
        assertEquals(Arrays.asList(StateName.CONNECTING, StateName.CALIBRATION, StateName.BASELINE,
                StateName.PAUSED, StateName.BASELINE, StateName.SIGNAL_LOST, StateName.BASELINE,
                StateName.SIGNAL_LOST), states);
    }

    @Test
    public void loadedProtocolStartsRegulationAndSafetyModeOverridesIt() {
        DefaultTherapeuticStateMachineRuntime machine = new DefaultTherapeuticStateMachineRuntime();
        DeviceConnectionState connected = connection(DeviceConnectionState.ConnectionState.CONNECTED);
        PhysiologicalState confident = new PhysiologicalState(0L, 70.0, null, null, "unknown", null,
                0.2, 0.6, 0, 0.7, 0.9, 0.9, null, null);
        ProtocolDefinitionV2 protocol = new ProtocolDefinitionV2("p", "v3", 42, null, null, null, null,
                null, null, null, null, 1000L, 0L);

        assertEquals(StateName.BASELINE, machine.transition(confident, SafetyStatus.normal(), protocol,
                connected, 1000L, false, false).getStateName());
        TherapeuticState regulation = machine.transition(confident, SafetyStatus.normal(), protocol,
                connected, 2000L, false, true);
        assertEquals(StateName.REGULATION, regulation.getStateName());
        assertEquals(2000L, regulation.getEnteredAtMs());
        assertEquals("v3", regulation.getCurrentProtocolStepId());
        assertTrue(regulation.isChallengeAllowed());
        assertSame(regulation, machine.transition(confident, SafetyStatus.normal(), protocol,
                connected, 3000L, false, true));

        SafetyStatus safetyMode = new SafetyStatus(SafetyStatus.SafetyLevel.SAFETY_MODE, null,
                "extreme_instability", false, false, false, false, false, true, true, true);
        TherapeuticState safe = machine.transition(confident, safetyMode, protocol, connected, 4000L, false, true);
        assertEquals(StateName.SAFETY_MODE, safe.getStateName());
        assertEquals("extreme_instability", safe.getStateReason());
        assertTrue(safe.isGroundingActive());
        assertSame(safe, machine.getCurrentState());
    }

    @Test
    public void uploadFailingAtSessionEndKeepsUndeliveredEventsAndReportsPendingSync() throws Exception {
        File queue = new File(System.getProperty("java.io.tmpdir"), "pending-" + System.nanoTime());
        queue.deleteOnExit();
        // The server takes one event, then the network drops.
        OrchestrationClient client = new OrchestrationClient() {
            int events;
            public RuntimePayload fetchRuntime(String id, String cursor) { return null; }
            public PatientBootstrapPayload fetchPatientBootstrap(long patient, String device) { return null; }
            public SessionStartPayload startSession(long patient, String mode, Integer serial, String chip) {
                return new SessionStartPayload("s1", 1L, false, null, Collections.<String, Object>emptyMap(), null);
            }
            public boolean submitEvent(String id, SessionEventUpload upload) throws IOException {
                if (events++ > 0) throw new IOException("offline");
                return true;
            }
            public boolean endSession(String id, SessionEndUpload upload) { return true; }
        };
        DefaultRuntimeController controller = new DefaultRuntimeController(client, null, new LegacyDecodedSensorBridge(),
                new DefaultPhysiologicalStateEngine(), new DefaultTherapeuticStateMachineRuntime(),
                new DefaultSafetyManagerRuntime(), new DefaultSessionTimelineRecorder(), new ProtocolDefinitionMapper(),
                new RuntimePayloadMapper(), new BufferedEventUploader(new SessionEventUploadMapper(), new FileBackedPendingEventStore(queue)));
        controller.startSession("biofeedback", 7, "chip");
        controller.onPause();
        controller.onResume();

        assertEquals("pending_sync", controller.endSession("done").getSyncStatus());
        assertEquals(1, new BufferedEventUploader(new SessionEventUploadMapper(), new FileBackedPendingEventStore(queue)).pendingCount());
    }
}
