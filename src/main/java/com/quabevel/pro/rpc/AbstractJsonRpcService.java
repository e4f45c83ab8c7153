/*
 * Holds each JSON-RPC service's map from exception class to a function that builds an
 * AbstractRpcException. Subclasses build the map with RpcExceptionsMappingBuilder and pass it to
 * this constructor. RpcExceptionMappingInterceptor then calls mapException with whatever a method
 * threw.
 */
package com.quabevel.pro.rpc;

import com.quabevel.pro.rpc.exceptions.AbstractRpcException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Base of the JSON-RPC services. Each service names how the exceptions of the code it calls turn
 * into RPC errors; RpcExceptionMappingInterceptor applies that mapping around every JsonRpcMethod.
 */
public abstract class AbstractJsonRpcService {

    private final Map<Class<?>, Function<Throwable, AbstractRpcException>> exceptionsMapping;

    protected AbstractJsonRpcService(final Map<Class<?>, Function<Throwable, AbstractRpcException>> exceptionsMapping) {
        this.exceptionsMapping = exceptionsMapping;
    }

    /**
     * Maps by the nearest mapped class in the exception's superclass chain, so a mapping for a base
     * exception also covers its subclasses unless they have their own.
     */
    Optional<AbstractRpcException> mapException(final Throwable exception) {
        // Example: with only RuntimeException mapped, an IllegalStateException is checked first,
        // then RuntimeException, where it is mapped. The loop ends after Object, whose superclass
        // is null, and interface keys never match.
        for (Class<?> type = exception.getClass(); type != null; type = type.getSuperclass()) {
            final Function<Throwable, AbstractRpcException> mapper = exceptionsMapping.get(type);
            if (mapper != null) {
                return Optional.of(mapper.apply(exception));
            }
        }
        return Optional.empty();
    }

    public static class RpcExceptionsMappingBuilder {

        private final Map<Class<?>, Function<Throwable, AbstractRpcException>> mapping = new HashMap<>();

        public <T extends Throwable> RpcExceptionsMappingBuilder put(
                final Class<T> type, final Function<T, ? extends AbstractRpcException> mapper) {
            // type.cast succeeds because mapException applies this function only to exceptions
            // whose class chain includes type.
            mapping.put(type, exception -> mapper.apply(type.cast(exception)));
            return this;
        }

        public Map<Class<?>, Function<Throwable, AbstractRpcException>> build() {
            // The result is unmodifiable and unaffected by later put calls on the builder.
            return Map.copyOf(mapping);
        }
    }
}
