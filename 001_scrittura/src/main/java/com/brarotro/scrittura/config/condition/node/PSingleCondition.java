/*
 * Abstract Node subclass serving as a type, with no members.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PSingleCondition extends Node
{}
