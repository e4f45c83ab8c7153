/*
 * Unchecked exception, tagged as ForbiddenOperation, for refusing an operation; the no-argument
 * form uses a fixed message.
 */
package com.quabevel.pro.user.api.exceptions;

import com.quabevel.pro.common.exceptions.ForbiddenOperation;

public class OperationNotAllowedException extends RuntimeException implements ForbiddenOperation {

  public OperationNotAllowedException() {
    super("Operation is forbidden");
  }

  public OperationNotAllowedException(String message) {
    super(message);
  }
}
