/*
 * Contract for JAXB-bound classes that XmlParser unmarshals and then converts through as.
 */
package com.prinono.dentalstation.frame.xml;

/**
 * A JAXB-bound XML document that converts itself to the model the code works with.
 */
public interface XmlMapper<T> {

    T as();

}
