package org.bribenor.libqpaint;

/**
 * The type of QPaintHelper's image view field.
 */
final class ZoomAnimationView {
}
