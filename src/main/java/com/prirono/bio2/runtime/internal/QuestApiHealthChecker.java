/*
 * Probes whether an endpoint config works by fetching one patient's bootstrap, reporting a success
 * flag and message instead of throwing. Config validity and patient id are checked before any
 * client is built, so those cases make no request. Clients come from a ClientFactory. The public
 * constructor uses an HTTP client factory, and the package-private constructor accepts another
 * one.
 */
package com.prirono.bio2.runtime.internal;

import com.prirono.bio2.runtime.orchestration.PatientBootstrapPayload;
import com.prirono.bio2.runtime.service.OrchestrationClient;

import java.io.IOException;

public final class QuestApiHealthChecker {
    private final ClientFactory clientFactory;

    public QuestApiHealthChecker() {
        this(new ClientFactory() {
            @Override
            public OrchestrationClient create(RuntimeEndpointConfig config) {
                // A new client is built for every check, none is reused.
                return new HttpOrchestrationClient(config, 5_000L);
            }
        });
    }

    QuestApiHealthChecker(ClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    public QuestApiHealthCheckResult check(RuntimeEndpointConfig config, long patientId, String appSessionId) {
        if (config == null || !config.isValid()) {
            return new QuestApiHealthCheckResult(false, "Quest API base URL is missing or invalid");
        }

        // With no patient id, no request is made. The result counts as successful exactly when an
        // auth header is configured.
        if (patientId <= 0L) {
            return new QuestApiHealthCheckResult(
                config.hasAuthHeader(),
                config.hasAuthHeader()
                    ? "Quest API config is provisioned; patient bootstrap was skipped because patient id is missing"
                    : "Quest API base is provisioned; auth header is missing and patient bootstrap was skipped"
            );
        }

        try {
            // The client is created inside the try, so a runtime failure from the factory is
            // reported like a request failure.
            OrchestrationClient client = clientFactory.create(config);
            PatientBootstrapPayload payload = client.fetchPatientBootstrap(patientId, appSessionId);
            // A null payload still counts as success and reports service_status=null.
            Object serviceStatus = payload == null ? null : payload.getBootstrap().get("service_status");
            return new QuestApiHealthCheckResult(
                true,
                "Bootstrap check succeeded for patient " + patientId + " service_status=" + serviceStatus
            );
        } catch (IOException exception) {
            return new QuestApiHealthCheckResult(false, "Bootstrap check failed: " + exception.getMessage());
        } catch (RuntimeException exception) {
            return new QuestApiHealthCheckResult(false, "Bootstrap check failed unexpectedly: " + exception.getMessage());
        }
    }

    public interface ClientFactory {
        OrchestrationClient create(RuntimeEndpointConfig config);
    }
}
