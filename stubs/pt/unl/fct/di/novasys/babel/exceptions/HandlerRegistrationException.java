// Stand-in for the Babel framework, which no registry here serves; written from what this project calls.
package pt.unl.fct.di.novasys.babel.exceptions;

/** Thrown when a handler is registered twice for the same id. */
public class HandlerRegistrationException extends Exception {

    public HandlerRegistrationException(String message) { super(message); }
}
