package org.zenvovel.text.model;

/**
 * An entry of a kind that only some formats define (Entry.EXTENSION). No format read here produces
 * one, so iterators return null for it.
 */
public abstract class ExtensionEntry {
}
