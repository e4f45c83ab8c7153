/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.cynerix.treesitter;

public class TreeSitterException
    extends RuntimeException
{
    public TreeSitterException(String message)
    {
        super(message);
    }
}
