package com.drabenix.validation;

/**
 * What schema validation found out about an element. The result stream carries none, so every
 * producer in this library passes null.
 */
public interface ElementAnnotation {
}
