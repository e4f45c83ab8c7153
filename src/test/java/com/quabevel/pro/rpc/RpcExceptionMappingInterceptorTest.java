/*
 * Checks that RpcExceptionMappingInterceptor, bound by Guice around the JsonRpcMethod methods of
 * AbstractJsonRpcService subclasses, turns a service's exceptions into the RPC exceptions its
 * mapping names. SampleService declares two mappings and three methods, one for each case: a
 * mapped exception, a subclass of a mapped one, and an unmapped one. Calls go through a plain
 * JsonRpcServer as JSON-RPC 2.0 text, so the resulting codes can be read from the response.
 */
package com.quabevel.pro.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;
import com.github.arteam.simplejsonrpc.server.JsonRpcServer;
import com.google.inject.Guice;
import com.google.inject.matcher.Matchers;

import jakarta.inject.Inject;

import org.junit.jupiter.api.Test;

class RpcExceptionMappingInterceptorTest {

  @JsonRpcService
  public static class SampleService extends AbstractJsonRpcService {
    @Inject
    public SampleService() {
      // Maps OperationNotAllowedException to ForbiddenException and IllegalArgumentException to
      // ValidationRpcException, each keeping the original message.
      super(new RpcExceptionsMappingBuilder()
          .put(OperationNotAllowedException.class, e -> new ForbiddenException(e.getMessage()))
          .put(IllegalArgumentException.class, e -> new ValidationRpcException(e.getMessage()))
          .build());
    }

    @JsonRpcMethod("refuse")
    public String refuse() {
      throw new OperationNotAllowedException("not yours");
    }

    @JsonRpcMethod("parse")
    public int parse(@JsonRpcParam("text") String text) {
      // For "x", parseInt throws NumberFormatException, a class that has no mapping of its own.
      return Integer.parseInt(text);
    }

    @JsonRpcMethod("fail")
    public String fail() {
      // IllegalStateException has no mapping here.
      throw new IllegalStateException("broken");
    }
  }

  // The service is built by Guice with the interceptor bound, as the program binds it.
  private final SampleService service = Guice.createInjector(binder -> binder.bindInterceptor(
      Matchers.subclassesOf(AbstractJsonRpcService.class), Matchers.annotatedWith(JsonRpcMethod.class),
      new RpcExceptionMappingInterceptor())).getInstance(SampleService.class);

  private final JsonRpcServer server = new JsonRpcServer();

  private JsonNode call(String method, String params) throws Exception {
    // Every call uses id 1; params are spliced in as is and must be valid JSON.
    String response = server.handle(
        "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}", service);
    return new ObjectMapper().readTree(response);
  }

  @Test
  void mappedExceptionGivesTheCodeItsClassDeclares() throws Exception {
    JsonNode error = call("refuse", "{}").get("error");

    // The code comes from the ForbiddenException class and the message from the original
    // exception.
    assertEquals(ForbiddenException.CODE, error.get("code").asInt());
    assertEquals("not yours", error.get("message").asText());
  }

  @Test
  void subclassOfAMappedExceptionIsMappedByItsSuperclass() throws Exception {
    // A valid number returns normally, so the result passes through untouched.
    assertEquals(7, call("parse", "{\"text\":\"7\"}").get("result").asInt());
    // NumberFormatException extends the mapped IllegalArgumentException.
    assertEquals(ValidationRpcException.CODE, call("parse", "{\"text\":\"x\"}").get("error").get("code").asInt());
  }

  @Test
  void unmappedExceptionStaysAnInternalError() throws Exception {
    // -32603 is the JSON-RPC internal error code, which the server gives when an exception is left
    // unmapped.
    assertEquals(-32603, call("fail", "{}").get("error").get("code").asInt());
  }
}
