/*
 * Abstract base that ASearchCondition extends; it declares no members.
 */
package com.brarotro.scrittura.config.condition.node;

public abstract class PSearchCondition extends Node
{}
