/*
 * Exposes the email server configuration over JSON-RPC. Each method hands its arguments straight
 * to the application service and returns that service's result. The constructor maps the service's
 * exceptions to RPC errors.
 */
package com.quabevel.team.email.infrastructure.rpc;

import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.team.email.api.config.CheckSmtpAvailabilityException;
import com.quabevel.team.email.api.config.EmailServerConfigApplicationService;
import com.quabevel.team.email.api.config.EmailServerConfigRepresentation;
import com.quabevel.team.email.api.config.TestEmailConnectionException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.util.Optional;

/** The SMTP server the Team program sends its mails through; the password never comes back. */
@JsonRpcService
public class EmailServerConfigRpcService extends AbstractJsonRpcService {

    private final EmailServerConfigApplicationService emailServerConfigService;

    /**
     * A denied operation becomes a forbidden error that keeps the original message.
     */
    @Inject
    public EmailServerConfigRpcService(final EmailServerConfigApplicationService emailServerConfigService) {
        // A failed test or availability check comes back with its reason.
        super(new RpcExceptionsMappingBuilder()
                .put(OperationNotAllowedException.class, t -> new ForbiddenException(t.getMessage()))
                .put(TestEmailConnectionException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(CheckSmtpAvailabilityException.class, t -> new ValidationRpcException(t.getMessage()))
                .build());
        this.emailServerConfigService = emailServerConfigService;
    }

    @JsonRpcMethod("get")
    public Optional<EmailServerConfigRepresentation> get() {
        return emailServerConfigService.get();
    }

    /** Without a password the saved one is kept. */
    @JsonRpcMethod("save")
    public EmailServerConfigRepresentation save(@JsonRpcParam("config") final EmailServerConfigRepresentation config) {
        return emailServerConfigService.save(config);
    }

    /**
     * Takes only the flag and passes on the service's Optional result unchanged.
     */
    @JsonRpcMethod("enable")
    public Optional<EmailServerConfigRepresentation> enable(@JsonRpcParam("enabled") final boolean enabled) {
        return emailServerConfigService.enable(enabled);
    }

    /**
     * Works on the configuration passed in the request; a TestEmailConnectionException reaches the
     * client as a validation error with its message.
     */
    @JsonRpcMethod("test")
    public void test(@JsonRpcParam("config") final EmailServerConfigRepresentation config)
            throws TestEmailConnectionException {
        emailServerConfigService.test(config);
    }

    /**
     * Takes no arguments; a CheckSmtpAvailabilityException reaches the client as a validation
     * error.
     */
    @JsonRpcMethod("check_availability")
    public void checkAvailability() throws CheckSmtpAvailabilityException {
        emailServerConfigService.checkAvailability();
    }
}
