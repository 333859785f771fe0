package org.bribenor.libqpaint;

/**
 * The type of the entries of SvgDocument's symbol map.
 */
final class SvgSymbol {
}
