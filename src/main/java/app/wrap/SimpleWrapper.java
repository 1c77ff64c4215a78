/*
 * Abstract ValueHolder subtype that adds no state and passes its value to ValueHolder.
 */
package app.wrap;

public abstract class SimpleWrapper extends ValueHolder {

    protected SimpleWrapper(Object value) {
        super(value);
    }
}
