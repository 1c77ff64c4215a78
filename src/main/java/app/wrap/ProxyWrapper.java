/*
 * Abstract ValueHolder subtype whose only constructor passes the value unchanged to ValueHolder.
 */
package app.wrap;

public abstract class ProxyWrapper extends ValueHolder {

    protected ProxyWrapper(Object value) {
        super(value);
    }
}
