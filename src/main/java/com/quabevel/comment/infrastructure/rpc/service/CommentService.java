/*
 * Exposes comment operations as JSON-RPC methods, each passing its named parameters straight to
 * the injected CommentApplicationService and returning that service's result unchanged. The
 * service keeps no state besides that delegate. At construction it builds a mapping from domain
 * and persistence exception types to RPC exceptions and hands it to the AbstractJsonRpcService
 * superclass.
 */
package com.quabevel.comment.infrastructure.rpc.service;

import com.quabevel.comment.api.CommentApplicationService;
import com.quabevel.comment.api.exception.CommentNotFoundException;
import com.quabevel.comment.api.exception.CommentPermissionDeniedException;
import com.quabevel.comment.api.representation.CommentDetailsRepresentation;
import com.quabevel.comment.api.representation.CommentRepresentation;
import com.quabevel.comment.api.representation.CreateUpdateCommentRepresentation;
import com.quabevel.comment.api.representation.PagedCollection;
import com.quabevel.comment.core.domain.model.CommentStatus;
import com.quabevel.comment.infrastructure.rpc.exception.CommentNotFoundRpcException;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.MalformedInputRpcException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;

import org.jdbi.v3.core.statement.UnableToExecuteStatementException;

@JsonRpcService
public class CommentService extends AbstractJsonRpcService {
    /**
     * Sole delegate for every RPC method below. Guice supplies it through the package-private
     * constructor.
     */
    private final CommentApplicationService commentApplicationService;

    @Inject
    CommentService(final CommentApplicationService commentApplicationService) {
        // The mapping helper is static because it runs inside the super(...) argument, before any
        // instance method could be called.
        super(createRpcExceptionsBuilder().build());
        this.commentApplicationService = commentApplicationService;
    }

    @JsonRpcMethod("create_comment")
    public CommentRepresentation createComment(@JsonRpcParam("comment") CreateUpdateCommentRepresentation commentRepresentation) {
        return commentApplicationService.postComment(commentRepresentation);
    }

    @JsonRpcMethod("update_comment")
    public CommentRepresentation updateComment(@JsonRpcParam("id") String commentId,
                                               @JsonRpcParam("comment") CreateUpdateCommentRepresentation commentRepresentation) {
        return commentApplicationService.updateComment(commentId, commentRepresentation);
    }

    /**
     * The RPC name is update_comment_status even though the Java method is updateStatus. The
     * status value is bound to the CommentStatus enum.
     */
    @JsonRpcMethod("update_comment_status")
    public void updateStatus(@JsonRpcParam("id") String id,
                                       @JsonRpcParam("status") CommentStatus status) {
        commentApplicationService.updateCommentStatus(id, status);
    }

    @JsonRpcMethod("get_comment")
    public CommentRepresentation getComment(@JsonRpcParam("id") String commentId) {
        return commentApplicationService.getComment(commentId);
    }

    /**
     * Page and count are primitive ints passed through as given, so their base and limits are set
     * by the application service.
     */
    @JsonRpcMethod("get_replies")
    public PagedCollection<CommentRepresentation> getReplies(@JsonRpcParam("id") String commentId,
                                                             @JsonRpcParam("page") int page,
                                                             @JsonRpcParam("count") int count) {
        return commentApplicationService.getReplies(commentId, page, count);
    }

    /**
     * The optional status filter travels as a list alongside the type and entity id.
     */
    @JsonRpcMethod("get_comments")
    public PagedCollection<CommentRepresentation> getComments(@JsonRpcParam("type") String type,
                                                              @JsonRpcParam("entity_id") String entityId,
                                                              @JsonRpcParam("statuses") List<CommentStatus> statuses,
                                                              @JsonRpcParam("page") int page,
                                                              @JsonRpcParam("count") int count) {
        return commentApplicationService.getComments(type, entityId, statuses, page, count);
    }

    @JsonRpcMethod("get_comment_details")
    public Collection<CommentDetailsRepresentation> getCommentDetails(@JsonRpcParam("entity_id") String entityId) {
        return commentApplicationService.getCommentDetails(entityId);
    }

    @JsonRpcMethod("delete_comment")
    public void deleteComment(@JsonRpcParam("id") String commentId) {
        commentApplicationService.deleteComment(commentId);
    }

    /**
     * Both permission exceptions become ForbiddenException, and a missing comment becomes
     * CommentNotFoundRpcException. For UnableToExecuteStatementException the message comes from
     * its cause rather than the exception itself. A failed statement wrapping a SQL error
     * therefore reaches the client as MalformedInputRpcException carrying that SQL error's
     * message.
     */
    private static RpcExceptionsMappingBuilder createRpcExceptionsBuilder() {
        return new RpcExceptionsMappingBuilder()
                .put(CommentPermissionDeniedException.class, t -> new ForbiddenException(t.getMessage()))
                .put(CommentNotFoundException.class, t -> new CommentNotFoundRpcException(t.getMessage()))
                .put(UnableToExecuteStatementException.class, t -> new MalformedInputRpcException(t.getCause().getMessage()))
                .put(OperationNotAllowedException.class, t -> new ForbiddenException(t.getMessage()));
    }
}
