/*
 * A text line together with the object a string parser made of it.
 */
package nl.zendefen.core.parsing.strings;

public interface IDataString {
    Object getParsedObject();

    String getString();
}
