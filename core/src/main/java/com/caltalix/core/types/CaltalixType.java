package com.caltalix.core.types;

/**
 * Marks the types that an event's body may name in its type member
 */
public interface CaltalixType {
}
