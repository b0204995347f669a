package com.brarotro.scrittura.config.condition.node;

/**
 * An empty package-private class that declares no fields or methods.
 */
class AOrderCond$1 {}
