/*
 * Converts between XML text, input streams and DOM documents, and pretty-prints XML, all through
 * identity transforms built fresh by newTransformer. Serialized output is indented by two spaces
 * and carries no XML declaration.
 */
package com.vmware.vcde.ispublishing.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlUtils {

	/**
	 * Renders the provided node as a string.
	 */
	public static String nodeToString(final Node xmlNode) throws Exception {		
		final StringWriter writer = new StringWriter();
		final StreamResult result = new StreamResult(writer);
		// A new transformer per call means no transformer is shared between threads.
		final Transformer transformer = newTransformer();
		final DOMSource domSource = new DOMSource(xmlNode);
		// With no stylesheet the transform copies the node as is, so only the output properties
		// change its text.
		transformer.transform(domSource, result);
		return writer.toString();
	}

	/**
	 * Convert String xml into Document xml
	 */
	public static Document stringToDocument(String xml) throws Exception {
		// The text is encoded as UTF-8 bytes before parsing.
		return streamToDocument(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));
	}
	
	/**
	 * Convert an inputStream to a document
	 */
	public static Document streamToDocument(final InputStream stream) throws Exception {
		final Transformer transformer = newTransformer();
		// A DOMResult with no node set receives a newly built node, which is checked below to be a
		// Document.
		final DOMResult result = new DOMResult();
		transformer.transform(new StreamSource(stream), result);
		final Node node = result.getNode();
		if (!(node instanceof Document)) {
			throw new IllegalArgumentException("Node not an instance of document");
		}
		return (Document)result.getNode();
	}

	/**
	 * Reformat xml to easily read, indented XML
	 */
	public static String prettyFormat(String xml)
			throws Exception {

		// Parsing and then reserializing only the root element applies the indentation and drops
		// the declaration along with anything outside the root element.
		final Document xmlDoc = stringToDocument(xml);
		return nodeToString(xmlDoc.getDocumentElement());
	}
	
	private static Transformer newTransformer() throws Exception{
		final TransformerFactory factory = TransformerFactory.newInstance();
		// restrict external entity and DTD access when parsing input
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		final Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// Processor-specific property that sets the indent width to two spaces.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		return transformer;
	}
}
