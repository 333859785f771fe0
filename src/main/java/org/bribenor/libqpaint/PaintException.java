package org.bribenor.libqpaint;

/**
 * Unchecked wrapper for errors met while reading an SVG.
 */
public class PaintException extends RuntimeException {

    public PaintException(Throwable cause) {
        super(cause);
    }
}
