package com.quavirex.poslib.commons.emv;

/**
 * The card data a device hands up for online processing.
 */
public class EmvCard {
}
