/*
 * Declares one contract: an implementer reports its size as a long.
 */
package app.model;

public interface Sized {
    long getSize();
}
