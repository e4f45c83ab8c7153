/*
 * Exposes driver management over JSON-RPC: listing and lookup, create, update and delete, and
 * fetching provided driver files with download progress and cancellation. Every method hands its
 * arguments straight to the injected DriverApplicationService and returns that result unchanged.
 * Validation failures reach the client as ValidationRpcException, either through a method's own
 * try/catch or through the mapping passed to the base class. That same mapping also pairs
 * OperationNotAllowedException with ForbiddenException.
 */
package com.quabevel.amppersonal.rest.rpc;

import com.quabevel.pro.driver.api.DownloadTaskStateRepresentation;
import com.quabevel.pro.driver.api.DriverApplicationService;
import com.quabevel.pro.driver.api.DriverCommand;
import com.quabevel.pro.driver.api.DriverRepresentation;
import com.quabevel.pro.driver.api.ProvidedDriverRepresentation;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.validation.ValidationException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonRpcService
public class DriverService extends AbstractJsonRpcService {
    private static final Logger log = LoggerFactory.getLogger(DriverService.class);

    private final DriverApplicationService driverApplicationService;

    @Inject
    public DriverService(final DriverApplicationService driverApplicationService) {
        // The mapping comes from a static method because no instance state can be used before the
        // super call completes.
        super(exceptionMapping().build());
        this.driverApplicationService = driverApplicationService;
    }

    /**
     * Each translation keeps only the message of the caught exception; its cause and stack trace
     * are not carried into the RPC exception.
     */
    private static AbstractJsonRpcService.RpcExceptionsMappingBuilder exceptionMapping() {
        return new AbstractJsonRpcService.RpcExceptionsMappingBuilder()
                .put(ValidationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(OperationNotAllowedException.class, t -> new ForbiddenException(t.getMessage()));
    }

    @JsonRpcMethod("list_drivers")
    public Collection<DriverRepresentation> listDrivers() {
        // No filtering or shaping happens here; whatever collection the service returns is
        // serialized as is.
        return driverApplicationService.getAll();
    }

    @JsonRpcMethod("list_drivers_by_platform")
    public Collection<DriverRepresentation> listDriversByPlatform(@JsonRpcParam("platform") final String platform) {
        // The platform string is forwarded unchecked, so how a null or unknown platform behaves is
        // decided by getAllByPlatform.
        return driverApplicationService.getAllByPlatform(platform);
    }

    @JsonRpcMethod("get_driver_by_id")
    public Optional<DriverRepresentation> getById(@JsonRpcParam("id") final String id) {
        // The lookup result is passed through as an Optional, so a missing driver is represented
        // by an empty Optional only if the service returns one instead of throwing.
        return driverApplicationService.getById(id);
    }

    @JsonRpcMethod("create_driver")
    public DriverRepresentation createDriver(@JsonRpcParam("driver") final DriverCommand driver) throws ValidationRpcException {
        // The explicit catch produces the same ValidationRpcException the mapping would, keeping
        // only the message, and lets the method declare that exception in its signature.
        try {
            return driverApplicationService.createDriver(driver);
        } catch (final ValidationException e) {
            throw new ValidationRpcException(e.getMessage());
        }
    }

    @JsonRpcMethod("update_driver")
    public DriverRepresentation updateDriver(
            @JsonRpcParam("id") final String id,
            @JsonRpcParam("driver") final DriverCommand driver
    ) throws ValidationRpcException {
        try {
            // The id selects the driver and the command carries the new values; both are validated
            // by the service, not here.
            return driverApplicationService.updateDriver(id, driver);
        } catch (final ValidationException e) {
            throw new ValidationRpcException(e.getMessage());
        }
    }

    @JsonRpcMethod("delete_driver")
    public void deleteDriver(@JsonRpcParam("id") final String id) throws ValidationRpcException {
        try {
            // Nothing is returned, so the client learns of a failure only through the
            // ValidationRpcException thrown from the catch.
            driverApplicationService.deleteDriver(id);
        } catch (final ValidationException e) {
            throw new ValidationRpcException(e.getMessage());
        }
    }

    @JsonRpcMethod("get_available_provided_drivers")
    public Map<String, Collection<ProvidedDriverRepresentation>> getAvailableProvidedDrivers() {
        // The map and its keys are built entirely by the service; this method adds no grouping of
        // its own.
        return driverApplicationService.getAvailableProvidedDrivers();
    }

    @JsonRpcMethod("download_provided_driver")
    public String downloadProvidedDriverFile(@JsonRpcParam("provided_driver_id") final String providedDriverId) throws ValidationRpcException {
        try {
            return driverApplicationService.downloadProvidedDriverFile(providedDriverId);
        } catch (final ValidationException e) {
            throw new ValidationRpcException(e.getMessage());
        }
    }

    @JsonRpcMethod("get_download_state")
    public DownloadTaskStateRepresentation getDownloadState(@JsonRpcParam("provided_driver_id") final String providedDriverId) throws ValidationRpcException {
        try {
            // Each poll is a separate call; no progress is cached here between calls.
            return driverApplicationService.getDownloadState(providedDriverId);
        } catch (final ValidationException e) {
            throw new ValidationRpcException(e.getMessage());
        }
    }

    @JsonRpcMethod("cancel_download")
    public void cancelDownload(@JsonRpcParam("provided_driver_id") final String providedDriverId) throws ValidationRpcException {
        try {
            // Cancellation is delegated as is; a ValidationException from the service is rethrown
            // with only its message.
            driverApplicationService.cancelDownload(providedDriverId);
        } catch (final ValidationException e) {
            throw new ValidationRpcException(e.getMessage());
        }
    }
}
