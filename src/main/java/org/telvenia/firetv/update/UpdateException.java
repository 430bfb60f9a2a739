/*
 * Checked exception whose message describes a failed update step.
 */
package org.telvenia.firetv.update;

/** Update-flow failure. */
public final class UpdateException extends Exception {
    public UpdateException(String message) { super(message); }
}
