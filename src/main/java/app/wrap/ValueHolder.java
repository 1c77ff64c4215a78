/*
 * Base for types that wrap one value, fixed once by the constructor.
 */
package app.wrap;

public abstract class ValueHolder {
    protected final Object value;

    protected ValueHolder(Object value) {
        this.value = value;
    }
}
