package com.drabenix.validation;

/**
 * The schema type that validation gave a node. The result stream carries none, so every producer
 * in this library passes null.
 */
public interface TypeAnnotation {
}
