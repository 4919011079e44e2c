// Stand-in: inventory-service serializer library of the management platform (XML output).
package com.vmware.vapi.is;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Writes serialized documents to a stream as UTF-8 XML. */
public class XmlOutputHandler {
   private final OutputStream out;

   XmlOutputHandler(OutputStream out) {
      this.out = out;
   }

   void write(Document document) throws TransformerException {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      t.transform(new DOMSource(document), new StreamResult(out));
   }
}
